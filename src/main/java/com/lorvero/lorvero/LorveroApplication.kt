package com.lorvero.lorvero

import android.app.Application

class LorveroApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs before any Activity is created, so Graph is ready when MainActivity starts.
        Graph.init(this)
        // The device's push token, registered anonymously until a sign-in registers it again.
        com.lorvero.lorvero.core.PushManager.refreshAndUpload(this)
    }
}
