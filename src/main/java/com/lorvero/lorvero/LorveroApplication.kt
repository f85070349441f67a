package com.lorvero.lorvero

import android.app.Application

class LorveroApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs before any Activity is created, so Graph is ready when MainActivity starts.
        Graph.init(this)
    }
}
