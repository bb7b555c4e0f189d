/*
 * Shows each demographic as a bare title row and ends the hosting activity on the first tap. The
 * chosen demographic goes back as an extra of a RESULT_OK intent. No state is kept beyond the list
 * passed in.
 */
package com.dorralia.raftr.adapters

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.api.entities.Demographic
import com.dorralia.raftr.databinding.ItemTextRowBinding

/**
 * The kinds of member (demographics) one can sign up as. Choosing one returns it to the screen
 * that opened the picker, under [EXTRA_DEMOGRAPHIC].
 */
class SignUpDemographicsAdapter(
    private val activity: Activity,
    private val demographics: List<Demographic>,
) : RecyclerView.Adapter<SignUpDemographicsAdapter.DemographicViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        DemographicViewHolder(ItemTextRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: DemographicViewHolder, position: Int) {
        val demographic = demographics[position]
        with(holder.binding) {
            // The shared text-row layout also carries an icon, a subtitle, an arrow and a check
            // box, so all of them are hidden on every bind.
            icon.visibility = View.GONE
            subtitle.visibility = View.GONE
            actionIcon.visibility = View.GONE
            checkbox.visibility = View.GONE
            title.text = demographic.name
            root.setOnClickListener {
                // The result is set before finish so the calling screen receives it.
                activity.setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_DEMOGRAPHIC, demographic))
                activity.finish()
            }
        }
    }

    override fun getItemCount() = demographics.size

    class DemographicViewHolder(val binding: ItemTextRowBinding) : RecyclerView.ViewHolder(binding.root)

    companion object {
        const val EXTRA_DEMOGRAPHIC = "demographic"
    }
}
