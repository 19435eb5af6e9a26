/*
 * Wraps a ShaftViewModel as a no-argument callback that calls syncActiveTestMetadata, just as
 * SyncMetadataAction does.
 */
package com.dralaren.shaftreaction.ui.screens

import com.dralaren.shaftreaction.ui.app.ShaftViewModel

private class SyncMetadataAction3(
    private val viewModel: ShaftViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.syncActiveTestMetadata()
    }
}
