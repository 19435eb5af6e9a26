/*
 * For each export request taken from a flow, records it in the shared pending state and then opens
 * one of three pickers by MIME type, passing the request's file name as the suggested name.
 */
package com.dralaren.shaftreaction.ui.app

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

/** Launches the SAF picker matching the requested export format. */
class ExportRequestCollector(
    private val pdf: ManagedActivityResultLauncher<String, Uri?>,
    private val zip: ManagedActivityResultLauncher<String, Uri?>,
    private val xlsx: ManagedActivityResultLauncher<String, Uri?>,
    private val pending: MutableState<ExportRequest?>,
) : FlowCollector<ExportRequest> {
    override suspend fun emit(request: ExportRequest) {
        // Set before the launch, so the request is already pending when the picker returns its
        // result.
        pending.value = request
        // Any type other than PDF or ZIP, including an unknown one, falls through to the xlsx
        // launcher.
        when (request.mimeType) {
            "application/pdf" -> pdf.launch(request.fileName)
            "application/zip" -> zip.launch(request.fileName)
            else -> xlsx.launch(request.fileName)
        }
    }
}
