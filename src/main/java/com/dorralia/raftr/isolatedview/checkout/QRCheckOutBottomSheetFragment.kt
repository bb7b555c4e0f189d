package com.dorralia.raftr.isolatedview.checkout

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.pay.Pay
import com.google.android.gms.pay.PayClient
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.base.BaseBottomSheetDialogFragment
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.databinding.FragmentQrCheckOutBinding
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.fetchCanUseGoogleWalletApi
import net.glxn.qrgen.android.QRCode

/**
 * Shows the QR check out bottom sheet used to
 * validate check out of a user at an event.
 *
 * @property callbackQrCheckOut Functional interface that will be used as callback on qr check
 * out.
 */
class QRCheckOutBottomSheetFragment : BaseBottomSheetDialogFragment() {

    private lateinit var binding: FragmentQrCheckOutBinding
    private lateinit var post: Post
    private lateinit var walletClient: PayClient
    private var passToken: String? = null
    /**
     * Set only by newInstance and not stored in the arguments, so a recreated fragment loses it.
     */
    private var callbackQrCheckOut: (() -> Unit)? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = FragmentQrCheckOutBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Throws if the fragment was not built with newInstance, because a missing "post" argument
        // becomes null and the non-null cast fails.
        post = arguments?.getSerializableCompat(POST, Post::class.java) as Post
        // May be null. The wallet button then does nothing when tapped.
        passToken = arguments?.getString(PASS_TOKEN)

        // Set up the colors.
        ThemeUtils.setTextColor(binding.laterButton, ColorHelper.primaryColor)
        ThemeUtils.setBackgroundTintListColor(binding.qrCheckOutButton, ColorHelper.primaryColor)

        // Set up the event data.
        binding.eventPreview.setUpEventImage(post)
        binding.eventPreview.setUpEventInfo(profile, post)

        // Set up the user data.
        profile.setUpUserInfo(binding.userName, binding.userImage, requireContext())

        // Set the QR Code view
        setQRCode()

        // Listener.
        binding.laterButton.setOnClickListener { dismiss() }
        binding.qrCheckOutButton.setOnClickListener { onQrCheckOutClicked() }
        // The listener reads walletClient only when tapped. It is assigned further down in this
        // method, before any tap can happen.
        binding.addToWalletButton.setOnClickListener {
            passToken?.let { token -> walletClient.savePassesJwt(token, requireActivity(), ADD_TO_WALLET_REQUEST_CODE) }
        }


        // Must come after the listeners are set and before any tap, since walletClient is
        // lateinit.
        walletClient = Pay.getClient(requireActivity())
        walletClient.fetchCanUseGoogleWalletApi(binding.addToWalletButton)
    }

    /**
     * Called when Qr check out is clicked. If a callbackQrCheckOut was passed to
     * [newInstance], it will be called, then the bottom sheet is dismissed.
     */
    private fun onQrCheckOutClicked() {
        // Runs the caller's action before the sheet closes. After the fragment is recreated, the
        // callback is null and is skipped.
        callbackQrCheckOut?.invoke()
        dismiss()
    }

    /**
     * Generate and set the QR code holding the link to the user's profile.
     */
    private fun setQRCode() {
        // The code encodes "<webClientUrl>/profile/<pk>". For pk 42 it ends in "/profile/42".
        val myBitmap: Bitmap =
            QRCode
                .from("${profile.activeCommunity.webClientUrl}/profile/${profile.pk}")
                .bitmap()
        binding.qrCode.setImageBitmap(myBitmap)
    }


    /**
     * This sheet has no view model of its own.
     */
    override fun getViewModel(): BaseViewModel? = null

    companion object {
        private const val POST = "post"
        private const val PASS_TOKEN = "pass_token"

        fun newInstance(
            post: Post,
            passToken: String?,
            callbackQrCheckOut: () -> Unit
        ): QRCheckOutBottomSheetFragment {
            return QRCheckOutBottomSheetFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(POST, post)
                    putString(PASS_TOKEN, passToken)
                }
                // The callback is kept in a field because a lambda cannot be stored in a Bundle.
                this.callbackQrCheckOut = callbackQrCheckOut
            }
        }

        /**
         * Passed to savePassesJwt so the result of the wallet save can be matched to this request.
         */
        private const val ADD_TO_WALLET_REQUEST_CODE: Int = 1000
    }
}
