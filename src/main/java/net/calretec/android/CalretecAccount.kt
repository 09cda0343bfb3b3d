/*
 * Starts Google sign-in through a Compose activity-result launcher and turns the server's account
 * JSON into a MobileAccount. startGoogleSignIn only launches the intent; the caller registers the
 * launcher, whose callback receives the result and exchanges the ID token. Both sides share the
 * caller's authMessage state, which is cleared before launch and set on failure.
 */
package net.calretec.android

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import org.json.JSONObject

/** Launches Google sign-in for the email and an ID token meant for the server. */
internal fun startGoogleSignIn(
    context: Context,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    authMessage: MutableState<String>,
) {
    // An exception from a missing resource or from launching the intent sets the failure message
    // instead of escaping to the caller.
    try {
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestIdToken(context.getString(R.string.server_client_id))
            .build()
        authMessage.value = ""
        launcher.launch(GoogleSignIn.getClient(context, options).signInIntent)
    } catch (e: Exception) {
        authMessage.value = "تعذّر بدء تسجيل الدخول عبر Google."
    }
}

/**
 * optString gives an empty string for an absent key, so a partial account object still parses.
 */
internal fun parseMobileAccount(json: JSONObject) = MobileAccount(
    name = json.optString("name"),
    email = json.optString("email"),
    avatar = json.optString("avatar"),
    type = json.optString("type"),
    label = json.optString("label"),
)
