/*
 * Shows a channel's attached files, each with its name and a type label from the extension, and
 * passes the tapped file to onFileClicked.
 */
package com.dorralia.raftr.channel.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.api.entities.Attachment
import com.dorralia.raftr.databinding.ViewChannelFileItemBinding

/** The files attached in a channel; a tap offers the download. */
class ChatRoomFilesAdapter(
    private val onFileClicked: (Attachment) -> Unit
) : RecyclerView.Adapter<ChatRoomFilesAdapter.FileViewHolder>() {

    private val list = mutableListOf<Attachment>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        FileViewHolder(ViewChannelFileItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
        val file = list[position]
        holder.binding.fileName.text = file.name
        // Text after the last dot, upper-cased: "report.pdf" gives "PDF" and "a.tar.gz" gives
        // "GZ". A name with no dot gives an empty label.
        holder.binding.fileDetails.text = file.name.substringAfterLast('.', "").uppercase()
        holder.binding.root.setOnClickListener { onFileClicked(file) }
    }

    override fun getItemCount() = list.size

    /** Appends by default; pass true to replace the list. */
    fun updateList(files: List<Attachment>, clearList: Boolean = false) {
        if (clearList) list.clear()
        list.addAll(files)
        // Rebinds everything, because a clear and an append both change positions.
        notifyDataSetChanged()
    }

    class FileViewHolder(val binding: ViewChannelFileItemBinding) : RecyclerView.ViewHolder(binding.root)
}
