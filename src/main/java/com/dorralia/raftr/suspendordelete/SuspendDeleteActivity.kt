package com.dorralia.raftr.suspendordelete

import android.content.Intent
import android.os.Bundle
import com.dorralia.raftr.databinding.ActivitySuspendDeleteBinding
import java.io.Serializable

/** Lets the user choose between suspending the account and deleting it. */
class SuspendDeleteActivity : SuspendDeleteAbstractActivity() {

    private lateinit var binding: ActivitySuspendDeleteBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySuspendDeleteBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.close.setOnClickListener { finish() }
        binding.suspendButton.setOnClickListener {
            startActivity(Intent(this, SuspendDeletePromptActivity::class.java).putExtra("suspend_delete_mode", 0))
        }
        binding.deleteButton.setOnClickListener { onDeleteClicked() }
    }

    /** With several communities the user first picks which ones; with one it goes straight to the prompt. */
    private fun onDeleteClicked() {
        val communities = sharedPreferences.ownProfile?.communities.orEmpty()
        if (communities.size > 1) {
            startActivity(Intent(this, SelectAccountDeletionActivity::class.java))
        } else {
            startActivity(Intent(this, SuspendDeletePromptActivity::class.java).apply {
                putExtra("suspend_delete_mode", 1)
                putExtra("selected_communities", communities.map { it.pk } as Serializable)
            })
        }
    }
}
