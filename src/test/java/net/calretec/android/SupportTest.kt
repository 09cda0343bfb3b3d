/*
 * Robolectric UI tests for the support screen after sign-in, against the stub server. They cover
 * sending text, a send that fails with the server stopped, and attaching a picked image.
 * openSupport signs in first, because the stub serves support routes only to a bearer token. The
 * image test writes a real PNG, returns it from the recorded picker intent, and expects its size
 * label before sending and an attachment after.
 */
package net.calretec.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class SupportTest {
    private val server = StubServerRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    private fun openSupport() {
        compose.waitForHome()
        compose.signIn(compose.activity)
        compose.onNodeWithText("الدعم").performClick()
        compose.waitForText("رجوع")
    }

    @Test
    fun sendingTextListsItClearsTheDraftAndShowsTheInfo() {
        openSupport()
        // The support screen has a single text field, which holds the draft.
        compose.onNode(hasSetTextAction()).performTextInput("The patch does not start")
        compose.onNodeWithText("إرسال").performClick()
        compose.waitForText("تم إرسال رسالتك.")
        compose.onNodeWithText("The patch does not start").assertExists()
        compose.onNodeWithText("أنت").assertExists()
        // The sent text stays in the list, but the field itself must now be empty.
        compose.onNode(hasSetTextAction() and hasText("The patch does not start")).assertDoesNotExist()
    }

    @Test
    fun sendingWithTheServerStoppedShowsTheErrorAndKeepsTheDraft() {
        openSupport()
        // The server stops only after the screen has opened, so only the send fails.
        server.server.stop()
        compose.onNode(hasSetTextAction()).performTextInput("Hello")
        compose.onNodeWithText("إرسال").performClick()
        compose.waitForText("Connection refused", substring = true)
        // A failed send must leave the draft in the field.
        compose.onNode(hasSetTextAction() and hasText("Hello")).assertExists()
    }

    @Test
    fun sendingAPickedImageReadsItsSizeAndGivesAnAttachment() {
        openSupport()
        val file = File(compose.activity.cacheDir, "shot.png")
        // ImageIO writes a genuine 40×30 PNG on the JVM, giving the bounds decoder real dimensions
        // to read.
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file)
        shadowOf(compose.activity).clearNextStartedActivities()
        compose.onNodeWithText("صورة").performClick()
        compose.waitForIdle()
        // The picker was recorded, not launched; its intent must be a GET_CONTENT request.
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The size label comes from reading the image's bounds: 40 wide and 30 high.
        compose.waitForText("40 × 30")

        compose.onNodeWithText("إرسال").performClick()
        compose.waitForText("تم إرسال رسالتك.")
        compose.onNodeWithContentDescription("صورة مرفقة").assertExists()
        // After sending, the attachment is shown and the pending image's size label is cleared.
        compose.onNodeWithText("40 × 30").assertDoesNotExist()
    }
}
