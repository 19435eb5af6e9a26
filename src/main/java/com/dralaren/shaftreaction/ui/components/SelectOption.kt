/*
 * Pairs a choice's value with its shown label; options are enabled unless stated otherwise.
 */
package com.dralaren.shaftreaction.ui.components

data class SelectOption<T>(val value: T, val label: String, val enabled: Boolean = true)
