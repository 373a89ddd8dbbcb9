package uk.co.dalvebex.wild

import android.app.Application
import android.content.Context

class MyApp : Application() {
    override fun onCreate() {
        super.onCreate()
        appContext = this.getApplicationContext()

    }

    // Application context, set in onCreate, for code that has no context of its own.
    companion object {
        lateinit var appContext: Context
            private set

        /**
         * appContext is lateinit, so calling this before MyApp.onCreate has run throws.
         */
        fun getContext(): Context {
            return appContext
        }
    }
}
