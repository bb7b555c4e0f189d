/*
 * Hosts the channel-picking screen as model, view and presenter. The view gets the shared bus and
 * the binding, and the presenter is started with the post key from the intent. When the presenter
 * reports a chosen Room, the callback records a share event. That event combines the user's own
 * profile, the serialized post extra and the channel.
 */
package com.dorralia.raftr.activities

import android.os.Bundle
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.events.TrackEvents
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseActivity
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.databinding.ActivityChooseChannelBinding
import com.dorralia.raftr.mvp.model.ChooseChannelModel
import com.dorralia.raftr.mvp.presenter.ChooseChannelPresenter
import com.dorralia.raftr.mvp.view.ChooseChannelView
import com.dorralia.raftr.storage.RaftrData
import com.dorralia.raftr.utils.BusProvider
import org.koin.android.ext.android.inject

class ChooseChannelActivity : BaseActivity() {

    private val sharedPreferences by inject<RaftrData>()

    private lateinit var binding: ActivityChooseChannelBinding
    private var presenter: ChooseChannelPresenter? = null

    /**
     * Re-read from RaftrData on every access rather than cached.
     */
    private val profile: Profile
        get() = sharedPreferences.getOwnProfile()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChooseChannelBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val model = ChooseChannelModel()
        val view = ChooseChannelView(this, BusProvider.getInstance(), binding)
        presenter = ChooseChannelPresenter(model, view) { channel ->
            trackEventShared(channel)
        }

        // A missing "post_pk" extra reaches the presenter as 0.
        presenter!!.initialize(intent.getLongExtra("post_pk", 0L))
    }

    override fun getBasePresenter(): BasePresenter? {
        return presenter
    }

    private fun trackEventShared(channel: Room) {
        val analytics = Analytics.with(this)
        // The intent must carry a Post under "post"; the cast throws otherwise.
        val post = intent.getSerializableExtra("post") as Post

        analytics.track(TrackEvents.onEventShared(profile, post, channel, null, "Event Create"))
    }
}
