package com.dorralia.raftr.utils

import com.dorralia.raftr.RaftrApplication
import com.dorralia.raftr.api.Services
import com.dorralia.raftr.storage.RaftrData
import io.socket.client.IO
import io.socket.client.Socket

private const val SOCKET_URL = "https://restapi.example"
private const val PRIVATE_NAMESPACE = "/private"

/**
 * A socket.io client of the backend's [namespace] (such as "/posts"), signed in with the user's
 * token. It is not connected yet.
 */
fun getSocketClient(namespace: String): Socket {
    val token = RaftrData(RaftrApplication.getRaftrApplication()).token
    val options = IO.Options().apply {
        if (!token.isNullOrEmpty()) query = "token=$token"
    }
    return IO.socket(Services.backendUrl(SOCKET_URL) .trimEnd('/') + namespace, options)
}

/** The socket of the user's own messages. */
fun getPrivateSocketClient(): Socket = getSocketClient(PRIVATE_NAMESPACE)
