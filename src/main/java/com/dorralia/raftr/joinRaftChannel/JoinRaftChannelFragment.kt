/*
 * Shows one room's raft name and room name with a single join button whose label, colours, icon
 * and click action depend on the room's state. `newInstance` stores the room in the arguments.
 * `onCreate` hands it to the activity-shared view model, and `onViewCreated` draws the initial
 * button from it. The view model then pushes `OnRefreshChannel` states. A member rank makes the
 * fragment post an event that opens group chat; any other rank rebuilds the button through
 * `processRoom`.
 */
package com.dorralia.raftr.joinRaftChannel

import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.navigation.fragment.findNavController
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.databinding.FragmentJoinRaftChannelBinding
import com.dorralia.raftr.events.home.StartGroupChatScreenEvent
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.StatusChoices
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.ViewUtils
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class JoinRaftChannelFragment : BaseFragment() {
    companion object {
        const val ROOM = "room"
        /**
         * The room travels through `putSerializable` under `ROOM`, and both `onCreate` and
         * `onViewCreated` read it back with the same key.
         */
        fun newInstance(room: Room): JoinRaftChannelFragment {
            val args = Bundle().apply {
                putSerializable(ROOM, room)
            }
            return JoinRaftChannelFragment().apply {
                arguments = args
            }
        }
    }

    /**
     * `sharedViewModel` gives the activity-scoped instance, so its state outlives this fragment's
     * view and is visible to other fragments of the activity.
     */
    override val viewModel : JoinRaftChannelViewModel by sharedViewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            viewModel.init(it.getSerializable(ROOM) as Room)
        }
    }

    lateinit var binding: FragmentJoinRaftChannelBinding

    override fun onCreateViewEvent(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        TODO("Not yet implemented")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // `attachToParent` is false because the fragment manager adds the returned root to the
        // container itself.
        binding = FragmentJoinRaftChannelBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun setPresenterInstance(): BaseFragmentPresenter {
        TODO("Not yet implemented")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.backButton.setOnClickListener {
            findNavController().navigateUp()
        }
        arguments?.let {
            val room = it.get(ROOM) as Room

            // Requires `room.raft` to be non-null; a room without a raft throws here.
            binding.raftName.text = room.raft!!.name
            binding.roomName.text = room.name

            // The button is drawn from the arguments before observing, so it shows a state even
            // before the view model emits one.
            processRoom(room)
        }
        observeState()
    }

    private fun observeState() {
        // Tied to `viewLifecycleOwner`, so the observer stops once the view is destroyed and never
        // touches a stale binding.
        viewModel.joinRaftChannelLiveData.observe(viewLifecycleOwner) {
            when (it) {
                is JoinRaftChannelStates.OnRefreshChannel -> {
                    onRefreshChannel(it.room)
                }
            }
        }
    }

    private fun onRefreshChannel(room: Room) {
        // Only a rank that is present and is neither `INVITEE` nor `NONE` counts as joined. For
        // example, a null rank falls through to redraw the button rather than opening chat.
        if (room.myRank != null
            &&
            room.myRank != StatusChoices.INVITEE
            &&
            room.myRank != StatusChoices.NONE) {
            // Goes over the app-wide bus rather than this fragment's nav controller, carrying the
            // room `pk` narrowed to `Int` and the room name.
            BusProvider.getInstance().post(
                StartGroupChatScreenEvent(
                    room.pk.toInt(),
                    room.name,
                    true,
                    null))
        }
        else {
            processRoom(room = room)
        }
    }

    /**
     * `processRoom` can run many times on the same button, so it first clears the icon and side
     * padding that the private-room branch may have set earlier.
     */
    private fun processRoom(room: Room) {
        // Convert dp values to pixels for the button padding
        val scale = resources.displayMetrics.density
        // The dp-to-pixel conversion rounds to nearest: at density 2.75, 14 dp gives 38.5 + 0.5 =
        // 39 px.
        val verticalPaddingPx = (14 * scale + 0.5f).toInt()
        val leftPaddingPx = (10 * scale + 0.5f).toInt()
        val rightPaddingPx = (35 * scale + 0.5f).toInt()
        binding.joinButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        binding.joinButton.setPadding(0, verticalPaddingPx, 0, verticalPaddingPx)


        // A non-empty `requestId` marks a pending join request. `TextUtils.isEmpty` treats both
        // null and "" as no request.
        if (!TextUtils.isEmpty(room.requestId)) {

            binding.joinButton.text = getString(R.string.requested)

            ThemeUtils.setBackgroundTintListColor(
                binding.joinButton,
                ColorHelper.getTenPercentColor(ColorHelper.getPrimaryColor())
            )

            ThemeUtils.setTextColor(binding.joinButton, ColorHelper.getPrimaryColor())

            binding.joinButton.setOnClickListener {
                // Only the "yes" choice calls `cancelRequest`; "no" just dismisses, leaving the
                // button unchanged until a new state arrives.
                ViewUtils.makeAlertDialog(context, R.string.chat_room_cancel_request, R.string.yes,
                    DialogInterface.OnClickListener { dialog, i ->
                        viewModel.cancelRequest()
                    }, R.string.no, DialogInterface.OnClickListener { dialog, i -> dialog.dismiss() }).show()
            }
        } else {

            binding.joinButton.text = getString(R.string.join)

            binding.joinButton.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.white
                )
            )

            ThemeUtils.setBackgroundTintListColor(
                binding.joinButton,
                ColorHelper.getPrimaryColor()
            )
            // Public rooms join directly, while private rooms get a white lock icon on the left
            // and 10/35 dp side padding before calling `joinPrivateChannel`.
            if (room.isPublic) {
                binding.joinButton.setOnClickListener {
                    viewModel.joinChannel()
                }
            }
            else {
                val drawable = ContextCompat.getDrawable(requireContext(), R.drawable.ic_privacy_secret_solid)
                drawable!!.setTint(ContextCompat.getColor(requireContext(), R.color.white))
                binding.joinButton.setCompoundDrawablesWithIntrinsicBounds(
                    drawable,
                    null,
                    null,
                    null
                )
                binding.joinButton.setPadding(leftPaddingPx, verticalPaddingPx, rightPaddingPx, verticalPaddingPx)

                binding.joinButton.setOnClickListener {
                    viewModel.joinPrivateChannel()
                }
            }
        }
    }

    fun navigateToGroupChatFragment(roomPk: Int, roomName: String, isRoom: Boolean) {
        val bundle = Bundle()
        bundle.putInt("room_pk", roomPk)
        bundle.putString("room_name", roomName)
        bundle.putBoolean("room", isRoom)
        // The fragment pops itself first, so the search-results action below must be valid from
        // the destination left after popping. The bundle keys are plain strings that any reader
        // must spell the same way.
        findNavController().navigateUp()
        findNavController().navigate(
            R.id.action_searchResultsFragment_to_raftChannelFragment,
            bundle
        )

    }
}
