package com.dralaren.shaftreaction.ui.screens

import androidx.lifecycle.ViewModelProvider
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement

/**
 * Robolectric gives every test a new Application, but AndroidViewModelFactory keeps the first one in a
 * static, so MainActivity's ShaftViewModel would load and save another test's state: forget it first.
 */
object FreshViewModelFactory : TestRule {
    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").run {
                isAccessible = true
                set(null, null)
            }
            base.evaluate()
        }
    }
}
