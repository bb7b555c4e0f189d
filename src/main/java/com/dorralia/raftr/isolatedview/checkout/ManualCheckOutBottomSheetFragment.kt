/*
 * Offers a manual check-out in a bottom sheet, where the user can confirm, postpone or save a
 * wallet pass. newInstance stores the Post and an optional pass token in the argument Bundle and
 * keeps the check-out callback as a field. onViewCreated restores those values, fills the event
 * preview and user info, and wires the buttons. It also creates the Google Pay client that the
 * add-to-wallet button uses.
 */
package com.dorralia.raftr.isolatedview.checkout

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
import com.dorralia.raftr.databinding.FragmentManualCheckOutBinding
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.fetchCanUseGoogleWalletApi

class ManualCheckOutBottomSheetFragment : BaseBottomSheetDialogFragment() {
	private lateinit var binding: FragmentManualCheckOutBinding
	/**
	 * Set only by newInstance and not stored in the arguments; when it is null, the check-out
	 * button just dismisses the sheet.
	 */
	private var callbackCheckOut: (() -> Unit)? = null
	private lateinit var post: Post
	private lateinit var walletClient: PayClient
	/**
	 * JWT for a wallet pass; when it is null, a click on the add-to-wallet button does nothing.
	 */
	private var passToken: String? = null
	
	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		binding = FragmentManualCheckOutBinding.inflate(inflater, container, false)
		return binding.root
	}
	
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// With no Bundle, arguments?. yields null and the cast to Post then throws, so a Post
		// argument is required.
		post = arguments?.getSerializableCompat(POST, Post::class.java) as Post
		passToken = arguments?.getString(PASS_TOKEN)
		ThemeUtils.setBackgroundTintListColor(binding.checkOutButton, ColorHelper.primaryColor)
		ThemeUtils.setTextColor(binding.laterButton, ColorHelper.primaryColor)
		
		setUpEventImage(binding.eventPreview, post)
		setUpEventInfo(binding.eventPreview, profile, post)
		setUpUserInfo(profile, binding.userName, binding.userImage, requireContext())
		binding.checkOutButton.setOnClickListener { onCheckOutClicked() }
		binding.laterButton.setOnClickListener { dismiss() }
		
		// The listener reads walletClient only when clicked, which is after the assignment below,
		// so the lateinit field is set by then.
		binding.addToWalletButton.setOnClickListener {
			passToken?.let {
				// Starts the Google Pay save flow for the JWT; the result comes back to the
				// activity under ADD_TO_WALLET_REQUEST_CODE.
				walletClient.savePassesJwt(
					it,
					requireActivity(),
					ADD_TO_WALLET_REQUEST_CODE
				)
			}
		}
		walletClient = Pay.getClient(requireActivity())
		fetchCanUseGoogleWalletApi(walletClient, binding.addToWalletButton)
	}
	
	private fun onCheckOutClicked() {
		// The callback runs before the dismiss, so the caller acts on the check-out while the
		// sheet is still attached.
		callbackCheckOut?.invoke()
		dismiss()
	}
	
	override fun getViewModel(): BaseViewModel? = null
	
	companion object {
		private const val POST = "post"
		private const val PASS_TOKEN = "pass_token"
		private const val ADD_TO_WALLET_REQUEST_CODE = 1000
		
		fun newInstance(
			post: Post,
			passToken: String?,
			callbackCheckOut: () -> Unit
		): ManualCheckOutBottomSheetFragment =
			ManualCheckOutBottomSheetFragment().apply {
				arguments = Bundle().apply {
					putSerializable(POST, post)
					putString(PASS_TOKEN, passToken)
				}
				this.callbackCheckOut = callbackCheckOut
			}
	}
}
