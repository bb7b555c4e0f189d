package com.dorralia.raftr.utils

import android.view.View
import com.google.android.gms.pay.PayClient

/** [fetchCanUseGoogleWalletApi] called on the wallet client. */
fun PayClient.fetchCanUseGoogleWalletApi(addToWalletButton: View) =
    fetchCanUseGoogleWalletApi(this, addToWalletButton)
