/*
 * Holds a piece of text together with its Tone as one immutable value.
 */
package com.dralaren.shaftreaction.ui.app

import com.dralaren.shaftreaction.shaft.Tone

data class ToneText(val text: String, val tone: Tone)
