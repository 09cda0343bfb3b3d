/*
 * Robolectric UI tests for the side menu against the stub server: opening it and closing it with a
 * swipe, saving and restoring the theme switch, Google sign-in and its cancellation, and the
 * subscription plan dialog. Sign-in goes through the shared signIn helper. After sign-in, the plan
 * dialog's PayPal button must open the approval url the stub returns while the stub's order stays
 * CREATED. Several tests recreate the activity to prove that state comes back from preferences.
 */
package net.calretec.android

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MenuTest {
    private val server = StubServerRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    /**
     * A getter, so each read uses the current activity, including after recreate().
     */
    private val preferences get() = calretecPreferences(compose.activity)

    @Test
    fun menuOpensAndALeftSwipeClosesIt() {
        compose.waitForHome()
        compose.onNodeWithText("☰").performClick()
        compose.onNodeWithText("مرحبًا بك").assertIsDisplayed()
        compose.onNodeWithText("دليل الاستخدام").assertExists()
        // A left swipe on an item inside the menu must close the whole drawer.
        compose.onNodeWithText("دليل الاستخدام").performTouchInput { swipeLeft() }
        compose.onNodeWithText("دليل الاستخدام").assertDoesNotExist()
    }

    @Test
    fun themeSwitchIsSavedAndRestored() {
        compose.waitForHome()
        compose.onNodeWithText("☰").performClick()
        compose.onNode(isToggleable()).performClick()
        // The default of true means a missing key reads as dark; false here proves that the click
        // saved the light choice.
        assertFalse(preferences.getBoolean("dark_theme", true))

        compose.activityRule.scenario.recreate()
        compose.waitForHome()
        compose.onNodeWithText("☰").performClick()
        compose.onNode(isToggleable()).assertIsOff()
    }

    @Test
    fun signInShowsTheAccountAndSavesTheTokenThatBringsItBack() {
        compose.waitForHome()
        compose.signIn(compose.activity, name = "Lina")
        // This label comes from the stub's free_label, which it gives every signed-in account.
        compose.onNodeWithText("Free account").assertExists()
        compose.onNodeWithText("تسجيل الدخول عبر Google").assertDoesNotExist()
        assertTrue(preferences.getString("mobile_token", null)!!.isNotBlank())

        // After recreation the account must come back from the saved token, without signing in
        // again.
        compose.activityRule.scenario.recreate()
        compose.waitForHome()
        compose.onNodeWithText("☰").performClick()
        compose.waitForText("Lina")
    }

    @Test
    fun cancelledSignInShowsAMessage() {
        compose.waitForHome()
        compose.onNodeWithText("☰").performClick()
        compose.onNodeWithText("تسجيل الدخول عبر Google").performClick()
        compose.waitForIdle()
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        // A cancelled result with no data intent must show the unfinished sign-in message.
        shadowOf(compose.activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        compose.waitForText("لم يكتمل تسجيل الدخول عبر Google.")
    }

    @Test
    fun subscriptionsWithoutATokenShowTheMessage() {
        compose.waitForHome()
        compose.onNodeWithText("☰").performClick()
        compose.onNodeWithText("الاشتراكات").performClick()
        // Without a token the plan dialog is never shown; only the message is.
        compose.onNodeWithText("سجّل الدخول عبر Google أولًا لعرض الاشتراكات.").assertExists()
        compose.onNodeWithText("تأكيد الاشتراك").assertDoesNotExist()
    }

    @Test
    fun planDialogCancelsAndChecksOutThroughTheApprovalUrl() {
        compose.waitForHome()
        compose.signIn(compose.activity)
        compose.onNodeWithText("الاشتراكات").performClick()
        compose.waitForText("CALRETEC PRO • 12 months")
        // Cancel must close the dialog without starting a checkout.
        compose.onNodeWithText("إلغاء").performClick()
        compose.onNodeWithText("تأكيد الاشتراك").assertDoesNotExist()

        compose.onNodeWithText("☰").performClick()
        compose.onNodeWithText("الاشتراكات").performClick()
        compose.waitForText("29.99 USD")
        shadowOf(compose.activity).clearNextStartedActivities()
        compose.onNodeWithText("PayPal", substring = true).performClick()
        compose.waitForText("أكمل الدفع في PayPal لتفعيل اشتراكك.")
        val started = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // The stub numbers orders from 1 in each fresh server, and sign-in takes no id, so the
        // first checkout yields order=1.
        assertEquals("${server.server.url}/paypal/approve?order=1", started.dataString)
        compose.onNodeWithText("تأكيد الاشتراك").assertDoesNotExist()
        // single() also checks that exactly one order was created; it stays CREATED because
        // nothing approves it.
        assertEquals("CREATED", server.server.orders.single().getString("status"))
    }
}
