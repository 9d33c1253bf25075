package com.ixnolix.app

import kotlinx.coroutines.delay

// Ticks the model once per second until cancelled, then moves it to the background state.
internal suspend fun runTickLoop(model: IxnolixViewModel) {
    try {
        while (true) {
            delay(1_000L)
            model.tick()
        }
    } finally {
        // This runs on cancellation too, so the background transition happens however the loop
        // ends.
        model.onBackground()
    }
}
