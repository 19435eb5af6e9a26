/*
 * Bundles a file name and MIME type with a callback that writes the content.
 */
package com.dralaren.shaftreaction.ui.app

import android.content.Context
import java.io.OutputStream

class ExportRequest(val fileName: String, val mimeType: String, val write: (Context, OutputStream) -> Unit)
