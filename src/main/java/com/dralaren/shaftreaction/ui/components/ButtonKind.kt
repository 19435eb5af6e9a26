/*
 * Lists the five visual styles a button can be given.
 */
package com.dralaren.shaftreaction.ui.components

enum class ButtonKind {
    FILL,

    STROKE,

    NEUTRAL,

    DANGER_TEXT,

    TEXT,
}
