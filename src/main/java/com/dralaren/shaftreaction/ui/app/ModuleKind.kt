/*
 * Separates pressure modules from the displacement gauge modules.
 */
package com.dralaren.shaftreaction.ui.app

enum class ModuleKind { PRESSURE, GAUGE }
