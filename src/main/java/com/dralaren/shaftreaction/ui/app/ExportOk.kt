package com.dralaren.shaftreaction.ui.app

import android.content.Context
import android.net.Uri

/** Writes [req]'s content into the user-chosen [uri] through the content
 *  resolver. Returns false when the stream could not be opened or the
 *  write threw. */
internal fun exportOk(ctx: Context, uri: Uri, req: ExportRequest): Boolean =
    runCatching {
        // A null stream becomes an error, so the result is false rather than a silent success.
        ctx.contentResolver.openOutputStream(uri)?.use { req.write(ctx, it) }
            ?: error("no stream")
    }.isSuccess
