/*
 * Builds the main screen as one Compose function that owns all its state. On first composition it
 * loads the game library, the announcements and a saved account. It then shows exactly one of
 * three views: an in-app web page, the support screen, or a scrolling list of search field, games,
 * announcements and guide card. A side menu, a message bar, and game, announcement and plan
 * dialogs draw on top, each driven by a nullable or boolean state. Network work runs on the
 * remembered coroutine scope through calretecRequest, and results land back in state, which
 * recomposes the view.
 */
package net.calretec.android

import android.content.SharedPreferences
import android.webkit.WebView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.ApiException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.net.URLEncoder

/** The games of a server path, or the request's error in place of the list. */
internal suspend fun fetchGames(preferences: SharedPreferences, path: String): SearchResponse = try {
    // A missing games array or a game without an integer id throws, so the whole list becomes the
    // error rather than a partial list.
    SearchResponse(calretecRequest(preferences, path).getJSONArray("games").objects().map(::parseCalretecGame))
} catch (e: CancellationException) {
    // Rethrown ahead of the general catch, so leaving the composition cancels the load instead of
    // reporting it as a connection error.
    throw e
} catch (e: Exception) {
    // readCalretecAnswer's exception carries the server's error text or "HTTP code"; an exception
    // with no message falls back to the fixed text.
    SearchResponse(emptyList(), e.message ?: "تعذّر الاتصال بالخادم.")
}

/**
 * The app's main screen: library, search, announcements and guide, the game page, support and
 * the side menu. The notification fields are cleared through their handled callbacks once used.
 */
@Composable
fun CalretecHome(
    isDarkTheme: Boolean,
    onDarkThemeChange: (Boolean) -> Unit,
    notificationTranslationUrl: String?,
    onNotificationTranslationHandled: () -> Unit,
    openSupportNotification: Boolean,
    onSupportNotificationHandled: () -> Unit,
) {
    val context = LocalContext.current
    val preferences = remember { calretecPreferences(context) }
    val coroutineScope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Theme colours are read once here and passed down to cards and dialogs, so switching the
    // theme recomposes them through this function.
    val textColor = MaterialTheme.colorScheme.onSurface
    val mutedColor = MaterialTheme.colorScheme.onSurfaceVariant
    val accent = MaterialTheme.colorScheme.primary

    // library holds the full list from /api/games, and shown holds what the list displays: either
    // library or a search result. Each carries its own error.
    var library by remember { mutableStateOf(SearchResponse(emptyList())) }
    var shown by remember { mutableStateOf(SearchResponse(emptyList())) }
    var query by remember { mutableStateOf("") }
    // Favourites are game ids as strings. The set is replaced with a new one on each toggle rather
    // than changed in place.
    var favorites by remember { mutableStateOf(preferences.getStringSet("favorite_games", null).orEmpty()) }
    var announcements by remember { mutableStateOf(emptyList<UpcomingAnnouncement>()) }
    var selectedGame by remember { mutableStateOf<CalretecGame?>(null) }
    var selectedAnnouncement by remember { mutableStateOf<UpcomingAnnouncement?>(null) }
    var pageUrl by remember { mutableStateOf<String?>(null) }
    var supportOpen by remember { mutableStateOf(false) }

    // These are MutableState holders rather than delegated vars because helper functions take them
    // as parameters and read and write them directly.
    val menuExpanded = remember { mutableStateOf(false) }
    val mobileAccount = remember { mutableStateOf<MobileAccount?>(null) }
    val authLoading = remember { mutableStateOf(false) }
    val authMessage = remember { mutableStateOf("") }
    // Starts from the saved session token, or empty when there is none; blank means signed out.
    val mobileToken = remember { mutableStateOf(preferences.getString("mobile_token", null).orEmpty()) }
    val subscriptionLoading = remember { mutableStateOf(false) }
    val subscriptionCheckoutLoading = remember { mutableStateOf(false) }
    val subscriptionMessage = remember { mutableStateOf("") }
    val selectedSubscriptionPlan = remember { mutableStateOf<SubscriptionPlan?>(null) }

    // Any url that fails isSafeCalretecPage is ignored, and no message is shown.
    val openPage = { url: String -> if (isSafeCalretecPage(url)) pageUrl = url }

    // The account's ID token goes to the server, which answers the session token and the account.
    val googleSignInLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        coroutineScope.launch {
            authLoading.value = true
            try {
                // getResult throws ApiException when sign-in was cancelled or failed, which ends
                // in the generic failure message.
                val account = GoogleSignIn.getSignedInAccountFromIntent(result.data)
                    .getResult(ApiException::class.java)
                val answer = calretecRequest(
                    preferences, "/api/auth/google", body = JSONObject().put("id_token", account.idToken)
                )
                // The token is saved before the account is parsed. If the account object is
                // malformed, the session stays stored and the failure message still shows.
                mobileToken.value = answer.getString("token")
                preferences.edit().putString("mobile_token", mobileToken.value).apply()
                mobileAccount.value = parseMobileAccount(answer.getJSONObject("account"))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                authMessage.value = "لم يكتمل تسجيل الدخول عبر Google."
            } finally {
                // Clears the loading flag on success, on failure and on cancellation.
                authLoading.value = false
            }
        }
    }

    // Runs once for the screen's lifetime, one step after another on one coroutine: library, then
    // announcements, then account restore.
    LaunchedEffect(Unit) {
        library = fetchGames(preferences, "/api/games")
        // Replaces shown only while the query is blank, so a search the user runs during loading
        // is not overwritten.
        if (query.isBlank()) shown = library
        announcements = try {
            // getInt on a missing id throws, which drops every announcement, not just the one with
            // the missing id.
            calretecRequest(preferences, "/api/announcements").getJSONArray("announcements").objects().map {
                UpcomingAnnouncement(
                    it.getInt("id"), it.optString("title"), it.optString("image"),
                    it.optString("message"), it.optString("release_date"), it.optString("details_url")
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Announcement failures are silent, and the section simply stays empty.
            emptyList()
        }
        // A saved session token brings the account back.
        if (mobileToken.value.isNotBlank()) {
            // A failed restore leaves the account null with no message, and the token stays saved.
            try {
                mobileAccount.value = parseMobileAccount(
                    calretecRequest(preferences, "/api/account", mobileToken.value).getJSONObject("account")
                )
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
            }
        }
    }
    // Keyed on the url, so each new notification url is handled once. A later null does nothing,
    // and the callback lets the caller clear the value.
    LaunchedEffect(notificationTranslationUrl) {
        notificationTranslationUrl?.let {
            openPage(it)
            onNotificationTranslationHandled()
        }
    }
    // Only true opens support. The caller resets the flag through the callback, so a later
    // notification can set it again.
    LaunchedEffect(openSupportNotification) {
        if (openSupportNotification) {
            supportOpen = true
            onSupportNotificationHandled()
        }
    }

    // Item 0 is the search field, so the library title is item 1.
    val libraryIndex = 1
    // One item per game, or a single error item in place of all of them, and then the
    // announcements title follows. For example, 3 games give 2 + 3 = 5.
    val announcementsIndex = 2 + if (shown.error != null) 1 else shown.games.size
    // The guide card follows the announcements title and one item per announcement. With 5 and 2
    // announcements this gives 5 + 1 + 2 = 8. Items added to the list below must be counted here.
    val guideIndex = announcementsIndex + 1 + announcements.size
    // Closes the menu, page and support first, because the list is composed only in the last
    // branch below.
    val jumpTo = { index: Int ->
        menuExpanded.value = false
        pageUrl = null
        supportOpen = false
        coroutineScope.launch { scrollToItem(listState, index) }
    }

    Box(Modifier.fillMaxSize()) {
        // Read into a local so the smart cast to non-null holds inside the branch.
        val page = pageUrl
        if (page != null) {
            Column(Modifier.fillMaxSize()) {
                TextButton(onClick = { pageUrl = null }) { Text("إغلاق الصفحة") }
                // key(page) discards the WebView when the url changes, so the factory runs again
                // and loads the new page; the factory's loadUrl runs only when the view is
                // created.
                key(page) {
                    AndroidView(
                        factory = { WebView(it).apply { webViewClient = InAppTranslationWebViewClient(it); loadUrl(page) } },
                        modifier = Modifier.fillMaxSize()
                    )
                }
            }
        } else if (supportOpen) {
            // Support receives the token value as it is now; closing support returns to the list.
            CalretecSupportScreen(mobileToken.value) { supportOpen = false }
        } else {
            Column(Modifier.fillMaxSize()) {
                Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = { menuExpanded.value = true }) { Text("☰", fontSize = 22.sp) }
                    Spacer(Modifier.weight(1f))
                    Text("CALRETEC", color = accent, fontSize = 20.sp, fontWeight = FontWeight.Black)
                }
                // listState is shared with the menu jumps, which scroll it by item index.
                LazyColumn(Modifier.fillMaxSize(), state = listState) {
                    item {
                        // The list changes only when the keyboard's search action fires; typing
                        // alone updates just the query.
                        OutlinedTextField(
                            value = query,
                            onValueChange = { query = it },
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                            label = { Text("ابحث عن لعبة") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                            keyboardActions = KeyboardActions(onSearch = {
                                coroutineScope.launch {
                                    // A blank query restores the library without a request.
                                    // Otherwise the trimmed query is URL-encoded as UTF-8, so "a
                                    // b" is sent as q=a+b.
                                    shown = if (query.isBlank()) library else fetchGames(
                                        preferences, "/api/games/search?q=" + URLEncoder.encode(query.trim(), "UTF-8")
                                    )
                                }
                            })
                        )
                    }
                    item { SectionTitle("مكتبة التعريبات", accent) }
                    val error = shown.error
                    // An error is one item in place of the games, matching the single item that
                    // announcementsIndex counts.
                    if (error != null) {
                        item { Text(error, Modifier.fillMaxWidth().padding(16.dp), MaterialTheme.colorScheme.error, textAlign = TextAlign.End) }
                    } else {
                        // The game- and announcement- prefixes keep the two sections' ids from
                        // clashing as keys in one list.
                        items(shown.games, key = { "game-${it.id}" }) { game ->
                            Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).clickable { selectedGame = game }) {
                                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                    val id = game.id.toString()
                                    // Toggles the id and saves the whole new set, so favourites
                                    // persist across restarts.
                                    TextButton(onClick = {
                                        favorites = if (id in favorites) favorites - id else favorites + id
                                        preferences.edit().putStringSet("favorite_games", favorites).apply()
                                    }) { GameCardFavoriteIcon(id in favorites) }
                                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.End) {
                                        Text(game.title, color = textColor, fontWeight = FontWeight.Bold)
                                        Text("${game.type} • ${game.platform}", color = mutedColor, fontSize = 12.sp)
                                    }
                                    Spacer(Modifier.width(12.dp))
                                    GameImage(game.image, Modifier.size(64.dp).clip(RoundedCornerShape(12.dp)))
                                }
                            }
                        }
                    }
                    item { SectionTitle("تعريبات قادمة", accent) }
                    items(announcements, key = { "announcement-${it.id}" }) { announcement ->
                        Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).clickable { selectedAnnouncement = announcement }) {
                            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(announcement.title, Modifier.weight(1f), textColor, fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
                                Spacer(Modifier.width(12.dp))
                                GameImage(announcement.image, Modifier.size(64.dp).clip(RoundedCornerShape(12.dp)))
                            }
                        }
                    }
                    item {
                        // This card is the item that guideIndex scrolls to. Its content is a
                        // function value invoked with the card's ColumnScope.
                        Card(Modifier.fillMaxWidth().padding(16.dp)) { CalretecHomeCardContent(textColor, mutedColor)(this) }
                    }
                }
            }
        }

        if (menuExpanded.value) {
            // A 300 dp panel drawn over whichever view is showing. detectSwipeMenuGesture receives
            // an 80 dp threshold converted to pixels and the menuExpanded state.
            Column(
                Modifier.fillMaxHeight().width(300.dp).background(NightCard)
                    .pointerInput(Unit) { detectSwipeMenuGesture(80.dp.toPx(), menuExpanded) }
            ) {
                // The header receives googleSignInLauncher, so a sign-in started from the menu
                // returns its result to the callback above.
                with(CalretecAccountHeaderContent(context, googleSignInLauncher, mobileAccount, authLoading, menuExpanded, authMessage)) {
                    invoke()
                }
                MenuEntry("مكتبة التعريبات") { jumpTo(libraryIndex) }
                MenuEntry("تعريبات قادمة") { jumpTo(announcementsIndex) }
                MenuEntry("دليل الاستخدام") { jumpTo(guideIndex) }
                // Closes the menu and any open page, then shows support, as the notification path
                // does.
                MenuEntry("الدعم") {
                    menuExpanded.value = false
                    pageUrl = null
                    supportOpen = true
                }
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Switch(checked = isDarkTheme, onCheckedChange = onDarkThemeChange)
                    Text("الوضع الليلي", Modifier.weight(1f), NightText, textAlign = TextAlign.End)
                }
                // Disabled while the plan request runs, so a second request cannot start.
                Button(
                    onClick = CalretecHomeMenuCallback(
                        coroutineScope, subscriptionLoading, preferences, mobileToken,
                        subscriptionMessage, selectedSubscriptionPlan, menuExpanded
                    ),
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    enabled = !subscriptionLoading.value,
                    colors = ButtonDefaults.buttonColors(containerColor = Purple, contentColor = NightText)
                ) { with(CalretecHomeSubscriptionLabel(subscriptionLoading)) { invoke() } }
            }
        }

        // Sign-in and subscription messages show above every screen and the menu.
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Blank messages are skipped, so clearing a message hides its bar. Both can show at
            // once, with the sign-in message first.
            listOf(authMessage.value, subscriptionMessage.value).filter { it.isNotBlank() }.forEach {
                Surface(Modifier.fillMaxWidth(), color = Purple) {
                    Text(it, Modifier.padding(12.dp), NightText, textAlign = TextAlign.End)
                }
            }
        }
    }

    // The dialogs sit outside the Box and appear over any view. Each one closes by setting its
    // selection back to null.
    selectedGame?.let { game ->
        Dialog(onDismissRequest = { selectedGame = null }) {
            Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface) {
                // Opening the website closes the dialog first. If the url fails
                // isSafeCalretecPage, the dialog still closes and no page opens.
                GameDetailsDialogContent(
                    game, textColor, accent, mutedColor,
                    onOpenWebsite = {
                        selectedGame = null
                        openPage(game.url)
                    },
                    onDismiss = { selectedGame = null },
                )
            }
        }
    }
    selectedAnnouncement?.let { announcement ->
        Dialog(onDismissRequest = { selectedAnnouncement = null }) {
            Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface) {
                Column {
                    // The trailing lambda handed to AnnouncementDialogContent clears the
                    // selection.
                    with(AnnouncementDialogContent(announcement, accent, textColor, mutedColor, context) { selectedAnnouncement = null }) {
                        Content()
                    }
                }
            }
        }
    }
    // Shows once onMenuAction stores a plan; dismissing the dialog clears the plan.
    selectedSubscriptionPlan.value?.let { plan ->
        Dialog(onDismissRequest = { selectedSubscriptionPlan.value = null }) {
            Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface) {
                Column {
                    SubscriptionPlanCardContent(
                        accent, plan, textColor, mutedColor, coroutineScope, context,
                        subscriptionCheckoutLoading, mobileToken, subscriptionMessage,
                        selectedSubscriptionPlan, menuExpanded,
                        checkoutButtonContent = { CalretecHomeButtonContent(it)(this) },
                        cancelButtonContent = { Text("إلغاء") },
                    )
                }
            }
        }
    }
}

/**
 * Section header in the accent colour, aligned to the end across the full width.
 */
@Composable
private fun SectionTitle(title: String, accent: Color) {
    Text(
        title,
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        accent,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.End
    )
}

/**
 * Uses NightText whatever the theme, because the menu panel's background is NightCard in both
 * themes.
 */
@Composable
private fun MenuEntry(title: String, onClick: () -> Unit) {
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
        Text(title, Modifier.fillMaxWidth(), NightText, textAlign = TextAlign.End)
    }
}
