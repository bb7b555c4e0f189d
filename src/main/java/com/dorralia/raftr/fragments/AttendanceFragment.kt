package com.dorralia.raftr.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.databinding.FragmentAttendanceBinding
import com.dorralia.raftr.mvp.view.fragment.AttendanceView

/**
 * The attendance of the event "post": the members still to check in (or out) and those who did, in
 * two tabs with one search; "show_attended" opens the second tab.
 */
class AttendanceFragment : BaseFragment() {

    override val viewModel: BaseViewModel? = null

    private lateinit var binding: FragmentAttendanceBinding

    override fun setPresenterInstance(): BaseFragmentPresenter? = null

    override fun getPageName(): String = "Attendance"

    override fun onCreateViewEvent(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentAttendanceBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = requireArguments()
        AttendanceView(this, binding).initView(args.getSerializableCompat("post", Post::class.java), args.getBoolean("show_attended"))
    }
}
