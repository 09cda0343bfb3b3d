/*
 * Shows the support conversation for the given token. It loads the server's messages once, sorts
 * them by id, scrolls to the newest, and lets the user write a draft and pick one image.
 * sendSupportMessage receives the screen's state holders for messages, draft, image, flags and
 * texts, and updates them itself. The picked image's size is read whenever the selection changes
 * and sets the preview's aspect ratio.
 */
package net.calretec.android

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** Support chat with the server: the account's messages, a draft, an image to attach and send. */
@Composable
internal fun CalretecSupportScreen(token: String, onClose: () -> Unit) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val messages = remember { mutableStateOf(emptyList<SupportMessageUi>()) }
    val draft = remember { mutableStateOf("") }
    val selectedImage = remember { mutableStateOf<Uri?>(null) }
    val imageDimensions = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    val sending = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val info = remember { mutableStateOf<String?>(null) }
    // A cancelled picker returns null, which keeps any earlier selection.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) selectedImage.value = uri
    }

    // Runs once each time the screen enters composition. A failure leaves the list empty and shows
    // the server's error text or a fallback.
    LaunchedEffect(Unit) {
        try {
            // Sorting by id puts the oldest message first, so the last index is the newest.
            messages.value = calretecRequest(calretecPreferences(context), "/api/support/messages", token)
                .getJSONArray("messages").objects().map(::parseSupportMessage).sortedBy { it.id }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = e.message ?: "تعذّر تحميل رسائل الدعم."
        }
    }
    // Keyed on the count, so it reruns when messages are added or removed, but not when one
    // changes. An empty list skips the scroll, where lastIndex would be -1.
    LaunchedEffect(messages.value.size) {
        if (messages.value.isNotEmpty()) scrollToItem(listState, messages.value.lastIndex)
    }
    // Reruns on each new selection; when no image is selected, the dimensions go back to null.
    LaunchedEffect(selectedImage.value) {
        imageDimensions.value = selectedImage.value?.let { loadSupportImageDimensions(context, it) }
    }

    Column(Modifier.fillMaxSize().padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onClose) { Text("رجوع") }
            Spacer(Modifier.weight(1f))
            Text("الدعم", fontSize = 19.sp, fontWeight = FontWeight.Bold)
        }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        info.value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState) {
            items(messages.value, key = { it.id }) { item ->
                Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    // Only a sender of exactly "user" is shown as the user's own message; any
                    // other value is shown as the other side.
                    SupportMessageContent(item.sender == "user", item, context, token)
                }
            }
        }
        selectedImage.value?.let { uri ->
            val (width, height) = imageDimensions.value ?: (1 to 1)
            // Each side is raised to at least 1, so the ratio stays positive. For example, 1600 by
            // 900 gives about 1.78, so the 120 dp tall preview is about 213 dp wide.
            AsyncImage(
                model = uri,
                contentDescription = "صورة مختارة",
                modifier = Modifier.height(120.dp).aspectRatio(width.coerceAtLeast(1).toFloat() / height.coerceAtLeast(1))
            )
            Text("$width × $height", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = draft.value,
                onValueChange = { draft.value = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("اكتب رسالتك") }
            )
            TextButton(onClick = { imagePicker.launch("image/*") }) { Text("صورة") }
            // Disabled while a send is running, and when there is neither non-blank text nor an
            // image. An image alone can be sent.
            Button(
                onClick = {
                    coroutineScope.launch {
                        // The draft and image are read when the button is clicked and passed as
                        // values along with their state holders.
                        sendSupportMessage(
                            context, token, draft.value, selectedImage.value,
                            sending, error, info, messages, draft, selectedImage
                        )
                    }
                },
                enabled = !sending.value && (draft.value.isNotBlank() || selectedImage.value != null)
            ) { Text("إرسال") }
        }
    }
}
