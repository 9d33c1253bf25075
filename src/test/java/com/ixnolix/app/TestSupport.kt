package com.ixnolix.app

import androidx.lifecycle.ViewModelProvider

/**
 * Robolectric gives every test a new application, but the lifecycle library keeps its
 * AndroidViewModelFactory, and with it the first test's application, in a static field. Cleared
 * before an activity starts, so that its view model uses this test's files and settings.
 */
fun forgetEarlierApplication() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
}
