/*
 * Robolectric UI tests for the home screen's announcement dialogs and its guide card, run against
 * the local stub server. The rule chain starts the server and saves its url before the compose
 * rule launches MainActivity, so the app talks to the stub from its first request. The first test
 * checks that the dated line and the store button appear only for an announcement that has them,
 * and that the store button fires a VIEW intent.
 */
package net.calretec.android

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Tall enough for the whole home list to be composed.
@Config(qualifiers = "w400dp-h1600dp")
@RunWith(RobolectricTestRunner::class)
class AnnouncementsTest {
    private val server = StubServerRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The server rule is the outer rule, so it starts before the activity and stops only after the
     * activity is torn down.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    @Test
    fun announcementDialogShowsDateAndStoreButtonOnlyWhenGiven() {
        // Announcements arrive from the server asynchronously, so the test waits for the title
        // before clicking it.
        compose.waitForText("Silksong")
        compose.onNodeWithText("Silksong").performClick()
        compose.onNodeWithText("Translation work starts on release day.").assertExists()
        compose.onNodeWithText("تاريخ إصدار اللعبة: 2026-12-20").assertExists()
        // Clears earlier started activities so that nextStartedActivity returns the intent fired
        // by the store-button click.
        shadowOf(compose.activity).clearNextStartedActivities()
        compose.onNodeWithText("تفاصيل اللعبة").performClick()
        val started = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://store.steampowered.com/app/1030300", started.dataString)
        compose.onNodeWithText("إغلاق").performClick()
        compose.onNodeWithText("تفاصيل اللعبة").assertDoesNotExist()

        compose.waitForText("Hades II")
        compose.onNodeWithText("Hades II").performClick()
        compose.onNodeWithText("سيتم الإعلان عن تفاصيل التعريب قريبًا.").assertExists()
        // substring = true makes any release-date line fail the check, not just one with a
        // particular date.
        compose.onNodeWithText("تاريخ إصدار اللعبة", substring = true).assertDoesNotExist()
        compose.onNodeWithText("تفاصيل اللعبة").assertDoesNotExist()
    }

    @Test
    fun guideCardShowsItsHeadingAndTheGifPlayer() {
        compose.waitForText("CALRETEC PRO", substring = true)
        // The GIF player is a classic View, so it is found by walking the view tree rather than
        // the Compose semantics tree.
        assertNotNull(compose.activity.window.decorView.find(AnimatedGifView::class.java))
    }
}
