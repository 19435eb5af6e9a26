package com.dralaren.shaftreaction.shaft

/** A signal classification: its label, display tone and rank. */
data class SignalClass(val label: String, val tone: Tone, val rank: Int)
