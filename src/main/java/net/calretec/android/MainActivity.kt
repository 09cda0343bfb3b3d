/*
 * Takes a page link and a support flag from the launching intent, holds them as Compose state, and
 * passes them to CalretecHome, which clears each one through its callback once it has acted on it.
 * Both onCreate and onNewIntent drop any link that fails isSafeCalretecPage. On start the activity
 * registers two notification channels, joins messaging topics and requests notification
 * permission. It then shows a timed splash before the home screen. The theme choice is read from
 * and written to shared preferences, so it persists across launches.
 */
package net.calretec.android

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.delay
import java.util.Locale

class MainActivity : ComponentActivity() {

    /**
     * Compose state, so a link delivered through onNewIntent while the UI is showing recomposes
     * CalretecHome; null means no page is pending.
     */
    private var notificationTranslationUrl by mutableStateOf<String?>(null)
    /**
     * True while opening the support screen is pending; onSupportNotificationHandled sets it back
     * to false.
     */
    private var openSupportNotification by mutableStateOf(false)

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without setIntent, later reads of intent would still return the launch intent rather
        // than this newer one.
        setIntent(intent)

        // A url extra that fails isSafeCalretecPage is dropped to null, so CalretecHome only ever
        // receives a checked page.
        notificationTranslationUrl = intent.getStringExtra("url")
            ?.takeIf { isSafeCalretecPage(it) }
        // Any action other than "OPEN_SUPPORT", including none, sets the flag to false, so a plain
        // relaunch clears a pending support open.
        openSupportNotification = intent.action == "OPEN_SUPPORT"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Uses the same filtering as onNewIntent; intent is nullable here, so a missing intent
        // leaves the values at null and false.
        notificationTranslationUrl = intent?.getStringExtra("url")?.takeIf { isSafeCalretecPage(it) }
        openSupportNotification = intent?.action == "OPEN_SUPPORT"

        // NotificationChannel exists only from API 26 (O), so older devices skip this block;
        // creating channels again with the same IDs on a later onCreate adds no duplicates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val updatesChannel = NotificationChannel(
                "calretec_updates",
                "تحديثات CALRETEC",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "إشعارات التعريبات الجديدة"
            }
            val supportChannel = NotificationChannel(
                "calretec_support",
                "ردود دعم CALRETEC",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "إشعارات ردود فريق دعم CALRETEC"
            }
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannels(listOf(updatesChannel, supportChannel))
        }

        // Subscriptions run on every onCreate; repeating one for a topic already joined leaves the
        // device in that topic once. Only debuggable builds join the developers' test topic.
        FirebaseMessaging.getInstance().subscribeToTopic("calretec_updates")
        // Bitwise test of the application flags: the result is nonzero only when the
        // FLAG_DEBUGGABLE bit is set.
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            FirebaseMessaging.getInstance().subscribeToTopic("calretec_test")
        }

        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); earlier versions
        // grant it without a prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissions(
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    902
                )
            }
        }

        // A private preferences file holding "dark_theme", which is read below and written by
        // onDarkThemeChange.
        val sharedPreferences = getSharedPreferences("calretec_preferences", MODE_PRIVATE)

        setContent {
            var showWelcomeSplash by remember { mutableStateOf(true) }
            // The saved value is read once when this state is first remembered; the default true
            // makes the first launch dark.
            var isDarkTheme by remember {
                mutableStateOf(sharedPreferences.getBoolean("dark_theme", true))
            }

            // Keyed on Unit, so the 2600 ms wait runs once when the content is first composed, not
            // on every recomposition; afterwards the splash gives way to CalretecHome.
            LaunchedEffect(Unit) {
                delay(2600)
                showWelcomeSplash = false
            }

            // Surface below takes its background from the chosen scheme, so flipping isDarkTheme
            // recolours the whole screen at once.
            MaterialTheme(
                colorScheme = if (isDarkTheme) {
                    darkColorScheme(
                        primary = Gold,
                        onPrimary = Color(0xFF211A0B),
                        secondary = Purple,
                        onSecondary = Color.White,
                        tertiary = GoldLight,
                        background = NightBackground,
                        onBackground = NightText,
                        surface = NightCard,
                        onSurface = NightText,
                        surfaceVariant = NightSecondary,
                        onSurfaceVariant = NightMuted,
                        outline = Color(0xFF514A63)
                    )
                } else {
                    lightColorScheme(
                        primary = Color(0xFF7956B8),
                        onPrimary = Color.White,
                        secondary = Gold,
                        onSecondary = Color(0xFF30230A),
                        tertiary = Purple,
                        background = DayBackground,
                        onBackground = DayText,
                        surface = DayCard,
                        onSurface = DayText,
                        surfaceVariant = DaySecondary,
                        onSurfaceVariant = DayMuted,
                        outline = Color(0xFFD5CDE0)
                    )
                }
            ) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    if (showWelcomeSplash) {
                        CalretecSplashScreen()
                    } else {
                        // Each handled callback resets its state, so the same link or support open
                        // is not acted on again at the next recomposition.
                        CalretecHome(
                            isDarkTheme = isDarkTheme,
                            onDarkThemeChange = { enabled ->
                                isDarkTheme = enabled
                                sharedPreferences.edit()
                                    .putBoolean("dark_theme", enabled)
                                    .apply()
                            },
                            notificationTranslationUrl = notificationTranslationUrl,
                            onNotificationTranslationHandled = {
                                notificationTranslationUrl = null
                            },
                            openSupportNotification = openSupportNotification,
                            onSupportNotificationHandled = {
                                openSupportNotification = false
                            }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Suspends until the animated scroll to index finishes, so it must be called from a coroutine such
 * as a LaunchedEffect.
 */
suspend fun scrollToItem(listState: LazyListState, index: Int) {
    listState.animateScrollToItem(index)
}

/** The site rule of InAppTranslationWebViewClient: https to appsite.example or a subdomain of it. */
internal fun isSafeCalretecPage(url: String): Boolean {
    val uri = Uri.parse(url)
    // A URL with no host returns false; lowercasing with Locale.ROOT keeps the comparison
    // independent of the device locale.
    val host = uri.host?.lowercase(Locale.ROOT) ?: return false
    return uri.scheme == "https" && (host == "appsite.example" || host.endsWith(".appsite.example"))
}
