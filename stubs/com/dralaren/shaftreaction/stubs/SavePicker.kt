/*
 * The host's part of a save dialog. Under Robolectric no document picker answers an
 * ACTION_CREATE_DOCUMENT request, so this answers each one the activity opened with a file Uri in a
 * folder of its own; the app's own exportOk then writes the real bytes there.
 */

package com.dralaren.shaftreaction.stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import org.robolectric.Shadows.shadowOf
import java.io.File

object SavePicker {
    /** Answers every save picker [activity] has opened with a file in [dir]; returns those files. */
    fun answer(activity: Activity, dir: File): List<File> {
        val shadow = shadowOf(activity)
        val files = mutableListOf<File>()
        while (true) {
            val intent = shadow.nextStartedActivityForResult?.intent ?: break
            if (intent.action != Intent.ACTION_CREATE_DOCUMENT) continue
            val file = File(dir.apply { mkdirs() }, intent.getStringExtra(Intent.EXTRA_TITLE) ?: "export")
            shadow.receiveResult(intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            files += file
        }
        return files
    }
}
