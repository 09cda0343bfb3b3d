/*
 * Helpers shared by the Robolectric UI tests. StubServerRule starts CalretecStubServer and saves
 * its url as server_url; it must run before the activity starts, which the tests ensure by making
 * it the outer rule of a RuleChain. The waitFor helpers poll the Compose semantics tree, find
 * searches the classic view tree, and signIn drives the menu and then answers the Google sign-in
 * launch with a forged account.
 */
package net.calretec.android

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.api.Status
import net.calretec.stubs.CalretecStubServer
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import java.util.Base64

/** Starts the server stand-in on 127.0.0.1 and points the app's server_url setting at it. */
class StubServerRule : ExternalResource() {
    lateinit var server: CalretecStubServer

    override fun before() {
        // The stub binds port 0, so each test gets a free port; its url is read only after start.
        server = CalretecStubServer().start()
        // commit() writes synchronously, so the url is saved before before() returns and before
        // the activity launches.
        calretecPreferences(ApplicationProvider.getApplicationContext()).edit()
            .putString("server_url", server.url).commit()
    }

    override fun after() = server.stop()
}

/**
 * Polls for up to 15 s until at least one node matches, and fails the test with a timeout
 * otherwise.
 */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(15_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Waits out the splash until the home screen's search field shows. */
fun ComposeTestRule.waitForHome() = waitForText("ابحث عن لعبة")

/**
 * Depth-first, pre-order: a view is checked before its children, and children are checked in index
 * order, so the first match wins.
 */
fun <T : View> View.find(type: Class<T>): T? = when {
    type.isInstance(this) -> type.cast(this)
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(type) }
    else -> null
}

/** Signs in from the menu, answering the launched Google intent as the host would; leaves the menu open. */
fun ComposeTestRule.signIn(activity: Activity, name: String = "Lina", email: String = "lina@example.com") {
    onNodeWithText("☰").performClick()
    onNodeWithText("تسجيل الدخول عبر Google").performClick()
    waitForIdle()
    // The sign-in click launched Google's activity for a result; Robolectric recorded the intent
    // instead of starting it.
    val started = shadowOf(activity).nextStartedActivityForResult
    val claims = Base64.getUrlEncoder().withoutPadding()
        .encodeToString("""{"email":"$email","name":"$name"}""".toByteArray())
    val account = GoogleSignInAccount.zaa(
        "1", "header.$claims.signature", email, name, null, null, null, Long.MAX_VALUE / 1000, "lina", emptySet<Scope>()
    )
    shadowOf(activity).receiveResult(
        started.intent,
        Activity.RESULT_OK,
        Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
    )
    // Sign-in counts as finished only once the app has stored mobile_token, which happens after
    // the server exchange.
    waitUntil(15_000) { calretecPreferences(activity).getString("mobile_token", null) != null }
    // Clicks the menu button again, then waits until the account name is shown.
    onNodeWithText("☰").performClick()
    waitForText(name)
}
