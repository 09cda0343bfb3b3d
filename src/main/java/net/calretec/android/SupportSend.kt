/*
 * Sends a support message to the server and turns the server's messages into UI models; it also
 * reads a picked image's pixel size without decoding its pixels. supportSend builds the
 * multipart/form-data body by hand on the IO dispatcher. It writes a "message" part, then an
 * optional "image" part streamed from the content resolver, then the closing delimiter, and hands
 * the open connection to readCalretecAnswer. parseSupportMessage maps one message object from
 * those answers. readSupportImageDimensions gives the size that the support screen shows for a
 * picked image before it is sent.
 */
package net.calretec.android

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Posts the text and the image's bytes as multipart with the bearer token; returns the server's JSON. */
internal suspend fun supportSend(context: Context, auth: String?, text: String, image: Uri?): JSONObject =
    withContext(Dispatchers.IO) {
        // The boundary must be the same string in the Content-Type header and in every delimiter,
        // because the receiver splits the body on "--" followed by it.
        val boundary = "calretec" + System.currentTimeMillis()
        val connection = openCalretecConnection(calretecPreferences(context), "/api/support/messages", auth)
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            // The stream is closed by use before the answer is read, so the whole body, including
            // the closing delimiter, is written first.
            connection.outputStream.use { out ->
                out.write("--$boundary\r\nContent-Disposition: form-data; name=\"message\"\r\n\r\n$text\r\n".toByteArray())
                if (image != null) {
                    val type = context.contentResolver.getType(image) ?: "image/jpeg"
                    out.write(
                        ("--$boundary\r\nContent-Disposition: form-data; name=\"image\"; filename=\"image\"\r\n" +
                            "Content-Type: $type\r\n\r\n").toByteArray()
                    )
                    // If the resolver gives no stream (null), the image part is sent with no bytes
                    // between its header and the trailing CRLF.
                    context.contentResolver.openInputStream(image)?.use { it.copyTo(out) }
                    // This CRLF ends the part's data before the next delimiter; the receiver
                    // strips it off again.
                    out.write("\r\n".toByteArray())
                }
                out.write("--$boundary--\r\n".toByteArray())
            }
            readCalretecAnswer(connection)
        } finally {
            // Runs after both success and failure, so the connection is released even when
            // readCalretecAnswer throws.
            connection.disconnect()
        }
    }

/**
 * The message id and each attachment's id and url are read with getInt/getString and throw
 * JSONException when missing; message, sender and created_at fall back to empty strings through
 * optString.
 */
internal fun parseSupportMessage(json: JSONObject) = SupportMessageUi(
    id = json.getInt("id"),
    message = json.optString("message"),
    sender = json.optString("sender"),
    createdAt = json.optString("created_at"),
    attachments = json.optJSONArray("attachments").objects().map {
        SupportAttachmentUi(it.getInt("id"), it.getString("url"))
    }
)

/** Width and height of the image, read from its bounds only. */
internal suspend fun readSupportImageDimensions(context: Context, uri: Uri): Pair<Int, Int> =
    withContext(Dispatchers.IO) {
        // With inJustDecodeBounds set, decodeStream only fills outWidth and outHeight, so a large
        // image costs no bitmap memory; the 40×30 PNG in SupportTest yields 40 to 30.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The decode result is ignored on purpose, because in bounds-only mode the size is carried
        // in options.
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
        options.outWidth to options.outHeight
    }
