/*
 * Sends one support message and mirrors the outcome into the caller's Compose state. The sending
 * flag brackets the request, and any message the server returns is merged into the list. The draft
 * and the selected image are cleared only on success, while a failure leaves them and puts its
 * text in error.
 */
package net.calretec.android

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException

internal suspend fun sendSupportMessage(
    context: Context,
    auth: String?,
    text: String,
    image: Uri?,
    sending: MutableState<Boolean>,
    error: MutableState<String?>,
    info: MutableState<String?>,
    messages: MutableState<List<SupportMessageUi>>,
    draft: MutableState<String>,
    selectedImage: MutableState<Uri?>
) {
    sending.value = true
    error.value = null
    info.value = null
    try {
        val json = supportSend(context, auth, text, image)
        val sent = json.optJSONObject("message")?.let(::parseSupportMessage)
        if (sent != null) {
            // distinctBy keeps one entry per id, sortedBy orders them by id, and takeLast(100)
            // then caps the list at the 100 highest ids.
            messages.value = (messages.value + sent)
                .distinctBy { it.id }
                .sortedBy { it.id }
                .takeLast(100)
        }
        draft.value = ""
        selectedImage.value = null
        info.value = "تم إرسال رسالتك."
    } catch (ex: CancellationException) {
        // Rethrowing lets coroutine cancellation propagate instead of showing up as an error
        // message.
        throw ex
    } catch (ex: Exception) {
        error.value = ex.message ?: "تعذّر إرسال الرسالة."
    } finally {
        // In finally, so the flag resets after success, failure and cancellation alike.
        sending.value = false
    }
}
