/*
 * Robolectric UI tests for the game library against the stub server: the details dialog with and
 * without a price, search results, search errors and the blank-query return to the library, a
 * favourite that survives activity recreation, and the in-app WebView. The last test calls
 * InAppTranslationWebViewClient directly, without the UI, to pin down which URLs stay in the
 * WebView, which are handed to another app, and which are dropped.
 */
package net.calretec.android

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GameLibraryTest {
    private val server = StubServerRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    @Test
    fun libraryOpensDetailsWithThePriceOnlyForVvipGames() {
        compose.waitForText("Elden Ring")
        // This label combines the game's type and platform from the stub data.
        compose.onNodeWithText("VVIP • PC").assertExists()
        compose.onNodeWithText("Elden Ring").performClick()
        compose.onNodeWithText("السعر: 5.00 USD").assertExists()
        compose.onNodeWithText("إغلاق").performClick()
        compose.onNodeWithText("السعر: 5.00 USD").assertDoesNotExist()

        compose.onNodeWithText("Hollow Knight").performClick()
        compose.onNodeWithText("لا يتوفر وصف إضافي لهذه اللعبة.").assertExists()
        // A substring match makes sure no price line of any kind is shown for a game that is not
        // VVIP.
        compose.onNodeWithText("السعر", substring = true).assertDoesNotExist()
    }

    @Test
    fun searchShowsResultsTheErrorAndTheLibraryAgainForABlankQuery() {
        compose.waitForText("Elden Ring")
        // onNode needs exactly one match, so this also checks that the search field is the only
        // text field on screen.
        val field = compose.onNode(hasSetTextAction())
        field.performTextInput("PLAYSTATION")
        field.performImeAction()
        // The stub matches the query case-insensitively against title, type and platform, so
        // "PLAYSTATION" drops Elden Ring but keeps Persona 5 Royal.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Elden Ring")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Persona 5 Royal").assertExists()

        // With the server stopped, the blank query must bring the library back without a
        // successful request.
        server.server.stop()
        field.performTextClearance()
        field.performImeAction()
        compose.waitForText("Elden Ring")

        field.performTextInput("pc")
        field.performImeAction()
        // With the server still stopped, a non-blank query fails, and the error text is shown
        // instead of the library.
        compose.waitForText("Connection refused", substring = true)
        compose.onNodeWithText("Elden Ring").assertDoesNotExist()
    }

    @Test
    fun favouriteHoldsAfterRecreation() {
        compose.waitForText("Elden Ring")
        // The first outline heart belongs to the first listed game; after the click a filled heart
        // must appear.
        compose.onAllNodes(hasText("♡"))[0].performClick()
        compose.onNodeWithText("♥").assertExists()

        // Recreation rebuilds the activity, so the filled heart must come from stored state, not
        // from in-memory state.
        compose.activityRule.scenario.recreate()
        compose.waitForText("Elden Ring")
        compose.onNodeWithText("♥").assertExists()
    }

    @Test
    fun detailsOpenTheGamePageInAWebViewThatCloses() {
        compose.waitForText("Elden Ring")
        compose.onNodeWithText("Elden Ring").performClick()
        compose.onNodeWithText("فتح صفحة اللعبة").performClick()
        compose.waitForIdle()
        // The !! fails the test if no WebView was added to the view tree.
        val webView = compose.activity.window.decorView.find(WebView::class.java)!!
        assertEquals("https://appsite.example/games/elden-ring", shadowOf(webView).lastLoadedUrl)

        compose.onNodeWithText("إغلاق الصفحة").performClick()
        compose.waitForHome()
        // Closing the page must remove the WebView from the view tree, not just hide it.
        assertNull(compose.activity.window.decorView.find(WebView::class.java))
    }

    @Test
    fun webViewClientKeepsSiteLinksSendsOtherHttpsOutAndDropsTheRest() {
        val activity = compose.activity
        val client = InAppTranslationWebViewClient(activity)
        val webView = WebView(activity)
        // false means the WebView loads the URL itself; true means the client handled it, either
        // by starting an activity or by dropping it.
        fun load(url: String) = client.shouldOverrideUrlLoading(webView, request(url))
        shadowOf(activity).clearNextStartedActivities()

        // A subdomain with mixed-case letters still counts as the site, so it loads in place and
        // no activity starts.
        assertFalse(load("https://News.AppSite.example/page"))
        assertNull(shadowOf(activity).nextStartedActivity)

        assertTrue(load("https://example.com/page"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.com/page", started.dataString)

        // A non-https scheme returns true but starts nothing, so the URL is dropped.
        assertTrue(load("intent://appsite.example/page"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    /**
     * A fixed main-frame GET with a gesture; the calls above vary only the URL.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
