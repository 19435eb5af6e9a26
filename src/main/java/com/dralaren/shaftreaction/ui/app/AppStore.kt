/*
 * Keeps one AppSnapshot as JSON in the app's private files directory. load reads it back, and save
 * moves saveBlocking onto the IO dispatcher. Both paths log any exception and carry on rather than
 * throwing.
 */
package com.dralaren.shaftreaction.ui.app

import android.content.Context
import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class AppStore(context: Context) {
    private val file = File(context.filesDir, "shaft-monitor-state.json")
    private val json = Json {
        // Unknown keys are skipped, so a file with extra fields still decodes instead of falling
        // into the null path.
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    fun load(): AppSnapshot? {
        return try {
            // A missing file and a malformed one both return null.
            if (!file.exists()) return null
            json.decodeFromString(AppSnapshot.serializer(), file.readText())
        } catch (error: Exception) {
            Log.w(TAG, "저장된 측정 기록을 읽지 못했습니다.", error)
            null
        }
    }

    suspend fun save(snapshot: AppSnapshot) = withContext(Dispatchers.IO) {
        saveBlocking(snapshot)
    }

    /**
     * Blocks the calling thread.
     */
    fun saveBlocking(snapshot: AppSnapshot) {
        try {
            // Write to a temporary file first, then move it over the state file.
            val tempFile = File(file.parentFile, "${file.name}.tmp")
            tempFile.writeText(json.encodeToString(AppSnapshot.serializer(), snapshot))
            // When the first rename reports failure, the existing state file is deleted and the
            // rename tried once more.
            if (!tempFile.renameTo(file)) {
                file.delete()
                tempFile.renameTo(file)
            }
        } catch (error: Exception) {
            Log.w(TAG, "측정 기록을 저장하지 못했습니다.", error)
        }
    }

    private companion object {
        const val TAG = "AppStore"
    }
}
