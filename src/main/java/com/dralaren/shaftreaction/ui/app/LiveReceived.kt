/*
 * Flags whether live pressure and displacement data have each arrived.
 */
package com.dralaren.shaftreaction.ui.app

data class LiveReceived(val pressure: Boolean, val displacement: Boolean)
