/*
 * Tests how MainActivity handles the intents it is started with. A "url" extra opens the in-app
 * page both on a cold start and through onNewIntent, while a look-alike host is ignored. An
 * OPEN_SUPPORT action goes straight to the support screen. The activities are built by hand with
 * Robolectric, so each test controls the launching intent; the compose rule only waits on and
 * queries the UI.
 */
package net.calretec.android

import android.content.Intent
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationIntentTest {
    private val server = StubServerRule()
    /**
     * An empty rule launches no activity, so buildActivity below supplies the first intent.
     */
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    private fun intent() = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)

    @Test
    fun pageUrlOpensOnColdStartAndInOnNewIntentButAnUnsafeOneIsDropped() {
        val page = "https://appsite.example/translations/42"
        // setup() takes the activity through create, start and resume, so the intent is handled as
        // on a cold start.
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent().putExtra("url", page)).setup()
        compose.waitForText("إغلاق الصفحة")
        val decor = controller.get().window.decorView
        assertEquals(page, shadowOf(decor.find(WebView::class.java)).lastLoadedUrl)

        // A second intent reaches onNewIntent and must reload the same WebView with the new URL.
        controller.newIntent(intent().putExtra("url", "https://appsite.example/translations/43"))
        compose.waitForIdle()
        assertEquals("https://appsite.example/translations/43", shadowOf(decor.find(WebView::class.java)).lastLoadedUrl)

        compose.onNodeWithText("إغلاق الصفحة").performClick()
        // A host that only begins with the site's name is not the site, so no page opens and home
        // remains.
        controller.newIntent(intent().putExtra("url", "https://appsite.example.evil.test/page"))
        compose.waitForHome()
        assertNull(decor.find(WebView::class.java))
    }

    @Test
    fun openSupportIntentOpensSupportWhoseServerRefusesWithoutAToken() {
        Robolectric.buildActivity(MainActivity::class.java, intent().setAction("OPEN_SUPPORT")).setup()
        // With no token the stub answers 401 with this error, and the support screen must show it.
        compose.waitForText("Sign in first.")
        compose.onNodeWithText("رجوع").assertExists()
    }
}
