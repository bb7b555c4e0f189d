/*
 * Runs the content settings screen of one raft. initialize stores the raft and the settings type
 * on the model and draws the view, and later handlers read those two values back. Otto click
 * events become model requests behind the wait overlay. The status buttons map to Raft.ALLOWED,
 * ContentSettingsModel.ONLY_ADMINS or null, which is passed to setAllowedStatus. The model answers
 * with RaftUpdated, ContentDeleted, ChannelsReceived or SettingsFailed. All of these except
 * ChannelsReceived close the overlay.
 */
package com.dorralia.raftr.mvp.presenter.fragment

import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.events.contentsettings.AllowedClickedEvent
import com.dorralia.raftr.events.contentsettings.CreateNewChannelEvent
import com.dorralia.raftr.events.contentsettings.DeleteAllClickedEvent
import com.dorralia.raftr.events.contentsettings.NotAllowedClickedEvent
import com.dorralia.raftr.events.contentsettings.OnlyAdminClickedEvent
import com.dorralia.raftr.events.home.StartCreateChannelEvent
import com.dorralia.raftr.fragments.ContentSettingsFragment
import com.dorralia.raftr.mvp.model.fragment.ContentSettingsModel
import com.dorralia.raftr.mvp.view.fragment.ContentSettingsView
import com.dorralia.raftr.utils.ViewUtils
import com.squareup.otto.Subscribe

class ContentSettingsPresenter(
    private val model: ContentSettingsModel,
    private val view: ContentSettingsView,
    activityPresenter: BasePresenter?
) : BaseFragmentPresenter(model, view, activityPresenter) {

    fun initialize(raft: Raft?, settingsType: ContentSettingsFragment.SettingsType?) {
        // Without a raft nothing is stored or drawn, so model.raft and model.settingsType keep
        // whatever they held before.
        raft ?: return
        model.raft = raft
        model.settingsType = settingsType
        view.initView(raft, settingsType)
        // Channels are fetched only for the chat channels type, and their list comes back as
        // ChannelsReceived.
        if (settingsType == ContentSettingsFragment.SettingsType.ChatChannels) model.getChannels()
    }

    /** The raft after a change made through the shared view model (channel creation switch). */
    fun handleCreateChannelsState(raft: Raft) {
        model.raft = raft
        // Channel creation controls are shown whenever the raft has any non-null chat channels
        // status, whatever its value.
        view.setUpCreateChannelsVisibility(raft.chatChannelsAllowedStatus != null)
    }

    @Subscribe
    fun onAllowedClicked(event: AllowedClickedEvent) = updateStatus(Raft.ALLOWED)

    @Subscribe
    fun onOnlyAdminClicked(event: OnlyAdminClickedEvent) = updateStatus(ContentSettingsModel.ONLY_ADMINS)

    /**
     * Not allowed is sent to the model as a null status.
     */
    @Subscribe
    fun onNotAllowedClicked(event: NotAllowedClickedEvent) = updateStatus(null)

    private fun updateStatus(status: Int?) {
        showWaitOverlay()
        model.setAllowedStatus(status)
    }

    @Subscribe
    fun onDeleteAllClicked(event: DeleteAllClickedEvent) {
        val activity = view.activity
        // Deletion starts only from the dialog's delete button, which also raises the overlay;
        // cancel only dismisses.
        ViewUtils.makeAlertDialog(activity, activity.getString(R.string.are_you_sure),
            activity.getString(R.string.delete_all_content_message), R.string.delete,
            { dialog, _ ->
                dialog.dismiss()
                showWaitOverlay()
                model.deleteAll()
            }, R.string.cancel, { dialog, _ -> dialog.dismiss() }, true).show()
    }

    @Subscribe
    fun onCreateNewChannel(event: CreateNewChannelEvent) {
        // Channel creation is handed to whoever listens for StartCreateChannelEvent, carrying the
        // raft as the model holds it now.
        bus.post(StartCreateChannelEvent(model.raft))
    }

    @Subscribe
    fun onRaftUpdated(event: ContentSettingsModel.RaftUpdated) {
        closeWaitOverlay()
        // The redraw uses the raft from the event together with the settings type stored by
        // initialize.
        view.initView(event.raft, model.settingsType)
    }

    @Subscribe
    fun onContentDeleted(event: ContentSettingsModel.ContentDeleted) {
        closeWaitOverlay()
        ViewUtils.makeAlertDialog(view.activity, view.activity.getString(R.string.success_title),
            view.activity.getString(R.string.content_deleted), R.string.ok,
            { dialog, _ -> dialog.dismiss() }).show()
    }

    @Subscribe
    fun onChannelsReceived(event: ContentSettingsModel.ChannelsReceived) {
        // No overlay is closed here because getChannels is started without one. The flag again
        // follows whether the stored raft has any chat channels status.
        view.showChatChannels(event.channels, model.raft?.chatChannelsAllowedStatus != null)
    }

    @Subscribe
    fun onSettingsFailed(event: ContentSettingsModel.SettingsFailed) {
        // Any SettingsFailed, whatever request caused it, gets the same generic message.
        closeWaitOverlay()
        ViewUtils.showErrorDialog(view.activity, view.activity.getString(R.string.oops_default_message))
    }
}
