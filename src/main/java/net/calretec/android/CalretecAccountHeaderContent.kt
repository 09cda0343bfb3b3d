/*
 * Draws an account header inside a Column: a row with the account's name and label beside a 58dp
 * circular avatar and, while no account is set, a full-width Google sign-in button beneath it. All
 * state comes in as MutableState holders from the constructor, so reading their values during
 * composition makes the header recompose when the caller changes them. The sign-in button clears
 * menuExpanded first, then hands off to startGoogleSignIn with the launcher and message state.
 */
package net.calretec.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest

/**
 * The caller owns every state holder; this class reads mobileAccount and authLoading, writes only
 * menuExpanded, and passes authMessage on to startGoogleSignIn.
 */
internal class CalretecAccountHeaderContent(
    private val context: Context,
    private val googleSignInLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val mobileAccount: MutableState<MobileAccount?>,
    private val authLoading: MutableState<Boolean>,
    private val menuExpanded: MutableState<Boolean>,
    private val authMessage: MutableState<String>
) {
    /**
     * As a ColumnScope extension operator it can only be invoked inside a Column, so the header
     * row and the button stack vertically in the caller's column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column all width left after the fixed 58dp avatar, so long
            // names wrap or shrink here instead of pushing the avatar off.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.End
            ) {
                // With no account a fixed greeting is shown; once an account is set, its name
                // replaces it.
                Text(
                    mobileAccount.value?.name ?: "مرحبًا بك",
                    color = NightText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(5.dp))
                Text(
                    mobileAccount.value?.label ?: "زائر — سجّل الدخول لمزامنة حالة حسابك",
                    color = GoldLight,
                    fontSize = 12.sp,
                    textAlign = TextAlign.End
                )
            }
            // A missing account or avatar becomes an empty string, which fails the isNotBlank
            // check below and leads to the letter placeholder.
            val avatarUrl = mobileAccount.value?.avatar.orEmpty()
            val avatarUri = Uri.parse(avatarUrl)
            // host is null when the URL has no authority, which fails both host checks;
            // lowercasing makes the match case-insensitive, and endsWith accepts any subdomain,
            // e.g. LH3.GoogleUserContent.com becomes lh3.googleusercontent.com and passes.
            val avatarHost = avatarUri.host?.lowercase()
            // Avatars are only loaded over https from trusted hosts
            val avatarIsSafe = avatarUrl.isNotBlank() &&
                avatarUri.scheme == "https" &&
                (
                    avatarHost?.endsWith("googleusercontent.com") == true ||
                        avatarHost in setOf("www.appsite.example", "appsite.example")
                    )

            if (avatarIsSafe) {
                AsyncImage(
                    model = ImageRequest.Builder(context).data(avatarUrl).crossfade(true).build(),
                    contentDescription = "صورة حساب Google",
                    modifier = Modifier
                        .size(58.dp)
                        .clip(CircleShape),
                    contentScale = ContentScale.Crop
                )
            } else {
                // The placeholder keeps the image's 58dp size and circular clip, so the row keeps
                // the same layout whichever branch is taken.
                Box(
                    modifier = Modifier
                        .size(58.dp)
                        .clip(CircleShape)
                        .background(NightSecondary),
                    contentAlignment = Alignment.Center
                ) {
                    // Shows the first character of the name; an empty or missing name gives null
                    // from firstOrNull and falls back to "L".
                    Text(
                        mobileAccount.value?.name?.firstOrNull()?.toString() ?: "L",
                        color = GoldLight,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
        // The button is composed only while no account is set; once mobileAccount is filled, the
        // next recomposition drops it and its spacer.
        if (mobileAccount.value == null) {
            Spacer(Modifier.height(12.dp))
            // The button is disabled while authLoading is true, so a second sign-in cannot start
            // mid-flow; clicking closes the menu state before starting sign-in.
            Button(
                onClick = {
                    menuExpanded.value = false
                    startGoogleSignIn(context, googleSignInLauncher, authMessage)
                },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                enabled = !authLoading.value,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Gold,
                    contentColor = Color(0xFF211A0B)
                )
            ) {
                Text("تسجيل الدخول عبر Google", fontWeight = FontWeight.Bold)
            }
        }
    }
}
