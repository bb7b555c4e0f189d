package com.dorralia.raftr.mvp.model

import com.dorralia.raftr.base.BaseModel

/**
 * Model of the launch screen: tells whether a session is stored (a token and the own profile).
 */
class SplashModel : BaseModel() {

    fun hasStoredSession(): Boolean = !raftrData.token.isNullOrEmpty() && raftrData.ownProfile != null
}
