/*
 * A text button with a play icon and the localized tutorial label that hands a video URI to
 * whatever app views video.
 */
package me.telnoro.mobile.ui.components

import android.content.Intent
import android.net.Uri
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import me.telnoro.mobile.R

/** Opens the video at [assetPath] in the device's video viewer. */
@Composable
fun VideoTutorialButton(assetPath: String) {
    val context = LocalContext.current
    TextButton(onClick = {
        context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(assetPath), "video/*"))
    }) {
        Icon(Icons.Filled.PlayArrow, contentDescription = null)
        Text(reactiveStringResource(R.string.video_tutorial))
    }
}
