package com.ixnolix.app

import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Runnable
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.TestDispatcher

/**
 * Robolectric gives every test a new application, but the lifecycle library keeps its
 * AndroidViewModelFactory, and with it the first test's application, in a static field. Cleared
 * before an activity starts, so that its view model uses this test's files and settings.
 */
fun forgetEarlierApplication() {
    // This reflects on the factory's static field and sets it to null.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
}

/**
 * The compose test rules otherwise run the screen's coroutines on an unconfined test dispatcher,
 * which resumes them on whichever thread wakes them: a reply on the adapter's or vPIC's thread would
 * then update and lay out the screen there, racing the test on the main thread. This one resumes
 * them in place on the main thread, as that one does, and queues a resumption from another thread
 * for the main thread, which runs the queue as the test's clock advances. The base class's
 * constructor is internal to its library, hence the suppression.
 */
@Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
private class MainThreadTestDispatcher : TestDispatcher() {
    /**
     * The dispatcher has its own scheduler, which the compose clock drives.
     */
    override val scheduler = TestCoroutineScheduler()
    private val queue = StandardTestDispatcher(scheduler)

    /**
     * On the main thread a coroutine resumes in place; from any other thread it is queued.
     */
    override fun isDispatchNeeded(context: CoroutineContext) = !Looper.getMainLooper().isCurrentThread

    /**
     * Queued work runs on the main thread when the scheduler's time advances.
     */
    override fun dispatch(context: CoroutineContext, block: Runnable) = queue.dispatch(context, block)
}

@OptIn(ExperimentalTestApi::class)
fun mainActivityRule() = createAndroidComposeRule<MainActivity>(MainThreadTestDispatcher())

@OptIn(ExperimentalTestApi::class)
fun emptyComposeRule() = createEmptyComposeRule(MainThreadTestDispatcher())
