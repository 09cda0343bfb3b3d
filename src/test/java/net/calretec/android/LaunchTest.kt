/*
 * Checks the cold launch of MainActivity: both notification channels exist, POST_NOTIFICATIONS is
 * the last permission requested, the splash gives way to the home screen, and the theme switch
 * starts on. It also checks that the launch subscribes to the updates topic and not the test
 * topic. The splash timing is checked by driving the Compose clock by hand before returning it to
 * auto-advance.
 */
package net.calretec.android

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.firebase.FirebaseApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private val server = StubServerRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    @Test
    fun launchMakesChannelsAsksPermissionAndShowsSplashThenDarkHome() {
        val activity = compose.activity
        val manager = activity.getSystemService(NotificationManager::class.java)
        // The compose rule has already launched the activity, so the channels must be created
        // during launch.
        assertNotNull(manager.getNotificationChannel("calretec_updates"))
        assertNotNull(manager.getNotificationChannel("calretec_support"))
        // Compares the whole list, so the last request must ask for exactly this one permission.
        assertEquals(
            listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        )

        // With auto-advance off, frame time moves only by hand: the splash must still show after
        // 2,500 ms, and home must follow once time runs on.
        compose.mainClock.autoAdvance = false
        compose.mainClock.advanceTimeBy(2_500)
        compose.onNodeWithText("مكتبة تعريبات الألعاب").assertExists()
        compose.mainClock.advanceTimeBy(200)
        compose.mainClock.autoAdvance = true
        compose.waitForHome()
        compose.onNodeWithText("مكتبة تعريبات الألعاب").assertDoesNotExist()

        compose.onNodeWithText("☰").performClick()
        // The switch is on at launch; MenuTest reads dark_theme with a default of true, which
        // matches a dark start.
        compose.onNode(isToggleable()).assertIsOn()

        // A build that is not debuggable joins the updates topic and not the developers' test topic.
        // The queue lives with the context that FirebaseApp was first started with in this JVM.
        val topics = FirebaseApp.getInstance().applicationContext
            .getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
        // The queue is stored as one string, so a topic is found with a substring check; this
        // polls for up to 5 s because subscribing is asynchronous.
        compose.waitUntil(5_000) { "calretec_updates" in topics.getString("topic_operation_queue", "")!! }
        assertFalse("calretec_test" in topics.getString("topic_operation_queue", "")!!)
    }
}
