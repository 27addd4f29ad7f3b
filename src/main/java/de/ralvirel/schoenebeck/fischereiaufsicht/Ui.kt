/*
 * Provides shared Compose building blocks and helpers: section headings and label–value lines,
 * single-line fields, menu and message cards, date formatting, a live location source, a photo
 * picker, and a JPEG encoder that scales photos down. rememberCurrentLocation ties LocationManager
 * updates to the caller's composition and asks for permission when it is missing. PhotoPicker
 * fills a state list that the caller owns. None of these functions keeps state beyond what Compose
 * remembers for each caller.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht

import android.Manifest
import android.content.ContentResolver
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

val KavGreen = Color(0xFF2E7D32)

@Composable
fun DetailSection(title: String) {
    Text(title, Modifier.padding(top = 14.dp, bottom = 4.dp), style = MaterialTheme.typography.titleMedium)
}

/**
 * The fixed 135 dp label column makes values in stacked lines start at the same horizontal
 * position.
 */
@Composable
fun DetailLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Text(label, Modifier.width(135.dp), color = Color.Gray, style = MaterialTheme.typography.bodySmall)
        Text(value)
    }
}

/** "2026-05-03T14:05:00" (or with a space) becomes "03.05.2026 14:05"; other text stays as it is. */
fun formatInspectionDate(text: String): String = runCatching {
    // Only the first 19 characters are parsed, so fractional seconds or an offset after them are
    // dropped. Anything that fails to parse comes back unchanged through runCatching.
    LocalDateTime.parse(text.take(19).replace(' ', 'T')).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"))
}.getOrDefault(text)

@Composable
fun Field(label: String, value: String, onChange: (String) -> Unit, modifier: Modifier = Modifier.fillMaxWidth()) {
    OutlinedTextField(value, onChange, modifier, label = { Text(label) }, singleLine = true)
}

@Composable
fun MenuCard(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null)
            Spacer(Modifier.width(12.dp))
            Column {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Text(subtitle, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** An error (or, with error = false, a message) that the user dismisses. */
@Composable
fun MessageCard(text: String, onDismiss: () -> Unit, error: Boolean = true) {
    val colors = MaterialTheme.colorScheme
    Card(
        Modifier.fillMaxWidth().padding(8.dp),
        colors = CardDefaults.cardColors(containerColor = if (error) colors.errorContainer else colors.secondaryContainer),
    ) {
        Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(text, Modifier.weight(1f))
            TextButton(onClick = onDismiss) { Text("OK") }
        }
    }
}

/** The current position from LocationManager; asks for the permission when it is missing. */
@Composable
fun rememberCurrentLocation(): MutableState<Location?> {
    val context = LocalContext.current
    val location = remember { mutableStateOf<Location?>(null) }
    // Read once on first composition; afterwards only the permission callback changes it.
    var granted by remember {
        mutableStateOf(context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
    }
    // Counts as granted when either fine or coarse location is allowed, although updates always
    // use the GPS provider.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted = it.values.any { ok -> ok } }
    // Keyed on granted, so the effect restarts when permission arrives and begins updates. Leaving
    // composition removes the listener.
    DisposableEffect(granted) {
        val manager = context.getSystemService(LocationManager::class.java)!!
        val listener = LocationListener { location.value = it }
        if (granted) {
            // Shows the last GPS fix at once, if one exists, instead of waiting for the first
            // update.
            location.value = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER) ?: location.value
            // Updates come at most every 5 seconds and after at least 10 metres of movement,
            // delivered on the main looper.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000L, 10f, listener, Looper.getMainLooper())
        } else {
            // A denial leaves granted false, so the effect does not run again until granted
            // changes.
            ask.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        }
        onDispose { manager.removeUpdates(listener) }
    }
    return location
}

/**
 * Five decimals with Locale.ROOT; for example, 1.234567 becomes "1.23457". A null location means
 * no fix yet.
 */
fun Location?.label(): String = this?.let { "%.5f, %.5f".format(java.util.Locale.ROOT, it.latitude, it.longitude) } ?: "wird ermittelt …"

/** Up to five photos from the photo picker. */
@Composable
fun PhotoPicker(photos: SnapshotStateList<Uri>) {
    // Each pick replaces the earlier photos instead of adding to them. Cancelling returns an empty
    // list and so clears them, and take(5) keeps the cap of five.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(5)) {
        photos.clear()
        photos.addAll(it.take(5))
    }
    OutlinedButton(onClick = { pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) {
        Text("Fotos auswählen (${photos.size}/5)")
    }
}

/** The picked photo as JPEG, its longer side scaled down to 1600 px when larger. */
fun prepareWaterReportPhoto(contentResolver: ContentResolver, uri: Uri): ByteArray {
    // Both a null stream and an undecodable image end in IOException.
    val bitmap = contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        ?: throw IOException("Foto nicht lesbar: $uri")
    // The scale is 1600 over the longer side. For example, 4000×3000 gives 0.4 and so 1600×1200.
    // At or below 1600 px the scale is at least 1 and the bitmap is kept as it is.
    val scale = 1600.0 / maxOf(bitmap.width, bitmap.height)
    val scaled = if (scale < 1) {
        Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
    } else bitmap
    // Encodes as JPEG at quality 85.
    return ByteArrayOutputStream().also { scaled.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
}
