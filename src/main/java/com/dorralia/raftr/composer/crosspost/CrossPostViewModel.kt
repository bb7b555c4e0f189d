/*
 * A BaseViewModel holding a CrossPostRepository; it declares no members itself.
 */
package com.dorralia.raftr.composer.crosspost

import com.dorralia.raftr.base.BaseViewModel

class CrossPostViewModel(private val repository: CrossPostRepository) : BaseViewModel()
