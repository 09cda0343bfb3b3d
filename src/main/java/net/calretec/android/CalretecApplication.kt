package net.calretec.android

import android.app.Application
import com.google.firebase.FirebaseApp

/** Initialises Firebase where FirebaseInitProvider does not run (Robolectric); elsewhere a no-op. */
class CalretecApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // This runs after super.onCreate, so the Application context is set up before Firebase
        // uses it.
        FirebaseApp.initializeApp(this)
    }
}
