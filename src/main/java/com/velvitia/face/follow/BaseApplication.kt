/*
 * Application subclass whose onCreate only runs the platform's default startup.
 */
package com.velvitia.face.follow

import android.app.Application

/**
 * Application entry point.
 */
class BaseApplication : Application() {
    override fun onCreate() {
        super.onCreate()
    }
}
