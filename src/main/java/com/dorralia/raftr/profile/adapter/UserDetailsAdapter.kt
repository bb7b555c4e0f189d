/*
 * Builds its rows from a Profile once at construction and again on every updateList. Only phones
 * marked to show on the profile and having a non-empty number are kept. Every row uses
 * UserPhoneDetailsViewHolder, which receives the phone click callback.
 */
package com.dorralia.raftr.profile.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.databinding.ItemUserPhoneDetailBinding

/** The contact details a profile shows: its phone numbers marked to be shown on the profile. */
class UserDetailsAdapter(
    profile: Profile,
    private val callbackPhoneClick: (phoneNumber: String) -> Unit
) : RecyclerView.Adapter<UserDetailsAdapter.BaseViewHolder<UserDetailsAdapter.Detail>>() {

    /** One detail row: the [value] and, for a phone, its type label. */
    data class Detail(val value: String, val phoneType: String)

    /**
     * Lets a row bind a typed item. The only holder created in this adapter is the phone one.
     */
    abstract class BaseViewHolder<T>(view: View) : RecyclerView.ViewHolder(view) {
        abstract fun bind(item: T)
    }

    private val list = arrayListOf<Detail>()

    init {
        setDetails(profile)
    }

    /**
     * viewType is ignored: every row is a phone row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<Detail> =
        UserPhoneDetailsViewHolder(
            callbackPhoneClick,
            ItemUserPhoneDetailBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        )

    override fun onBindViewHolder(holder: BaseViewHolder<Detail>, position: Int) = holder.bind(list[position])

    override fun getItemCount() = list.size

    fun updateList(profile: Profile) {
        setDetails(profile)
        notifyDataSetChanged()
    }

    /**
     * setDetails only refills the list; the caller must notify. init needs no notify because no
     * views exist yet.
     */
    private fun setDetails(profile: Profile) {
        list.clear()
        // orEmpty turns null phones into no rows. For example, three phones with one hidden and
        // one with an empty number give a single row.
        profile.phones.orEmpty()
            .filter { it.isShowOnProfile && it.number.isNotEmpty() }
            .mapTo(list) { Detail(it.number, it.type) }
    }
}
