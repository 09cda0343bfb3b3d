package net.calretec.android

import android.Manifest
import android.app.NotificationManager
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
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
        assertNotNull(manager.getNotificationChannel("calretec_updates"))
        assertNotNull(manager.getNotificationChannel("calretec_support"))
        assertEquals(
            listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        )

        compose.mainClock.autoAdvance = false
        compose.mainClock.advanceTimeBy(2_500)
        compose.onNodeWithText("مكتبة تعريبات الألعاب").assertExists()
        compose.mainClock.advanceTimeBy(200)
        compose.mainClock.autoAdvance = true
        compose.waitForHome()
        compose.onNodeWithText("مكتبة تعريبات الألعاب").assertDoesNotExist()

        compose.onNodeWithText("☰").performClick()
        compose.onNode(isToggleable()).assertIsOn()
    }
}
