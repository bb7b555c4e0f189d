/*
 * Queries Google Pay API availability asynchronously and shows the add-to-wallet button only when
 * the status equals 0, hides it if the query fails, and leaves visibility unchanged for other
 * statuses.
 */
package com.dorralia.raftr.utils

import android.view.View

import com.google.android.gms.pay.PayClient

fun fetchCanUseGoogleWalletApi(walletClient: PayClient, addToWalletButton: View) {
    walletClient
            .getPayApiAvailabilityStatus(2)
            .addOnSuccessListener { status ->
                if (status == 0) {
                    addToWalletButton.visibility = View.VISIBLE
                }
            }
            .addOnFailureListener { addToWalletButton.visibility = View.GONE }
}
