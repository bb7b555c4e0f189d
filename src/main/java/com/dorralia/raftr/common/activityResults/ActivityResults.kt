package com.dorralia.raftr.common.activityResults

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResult

/**
 * Reading the results of started activities.
 */
object ActivityResults {

    /** Calls [onResult] with whether [result] is OK and the data it brought back. */
    @JvmStatic
    fun checkResult(result: ActivityResult, onResult: (Boolean, Intent?) -> Unit) {
        onResult(result.resultCode == Activity.RESULT_OK, result.data)
    }
}
