package com.garrolor.cloud.android.common

import android.view.View

// This allows us to do view.tapped {}
// where the callback when tapped is a closure
fun View.tapped(process: () -> Unit) {
    // Replaces any existing click listener and does not pass the clicked view to process.
    this.setOnClickListener {
        process()
    }
}
