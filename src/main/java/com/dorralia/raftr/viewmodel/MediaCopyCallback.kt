/*
 * Forwards a (String, File) pair to the view model's copyFileAndSetSelected, along with the image
 * and crop flags fixed at construction.
 */
package com.dorralia.raftr.viewmodel

import androidx.core.util.Pair

import java.io.File

class MediaCopyCallback(
        private val viewModel: GroupChatViewModel,
        private val isImage: Boolean,
        private val cropNeeded: Boolean
    ) : (Pair<String, File>) -> Unit {

        override fun invoke(file: Pair<String, File>) {
            viewModel.copyFileAndSetSelected(isImage, file, cropNeeded)
        }
    }
