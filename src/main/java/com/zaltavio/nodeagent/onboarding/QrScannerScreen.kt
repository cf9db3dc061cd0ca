/*
 * Shows a camera preview that decodes QR codes and hands the first result to a callback.
 * QrScannerScreen holds the permission state, asks for the camera once on entry if needed, and
 * composes CameraPreview only once access is granted. CameraPreview opens the framework camera and
 * attaches a preview callback that runs decodeQrFrame on each frame. The preview starts when its
 * SurfaceView surface exists, and disposing the composable detaches the callback, stops the
 * preview and releases the camera.
 */
@file:Suppress("DEPRECATION") // android.hardware.Camera: the framework camera the scanner uses

package com.zaltavio.nodeagent.onboarding

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.Camera
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * Camera preview that decodes enrollment QR codes. The first decoded code's text is handed to
 * [onScanned] as UTF-8 bytes; the camera permission is asked for when it isn't granted yet.
 */
@Composable
fun QrScannerScreen(onScanned: (ByteArray) -> Unit, onCancel: () -> Unit) {
    val ctx = LocalContext.current
    // Checked once, when first composed; after that only the permission result updates it.
    var granted by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
    }
    val askCamera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    LaunchedEffect(Unit) {
        // Runs once on entry. A denial sets granted to false, and the screen keeps showing the
        // permission text.
        if (!granted) askCamera.launch(Manifest.permission.CAMERA)
    }

    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Scan the enrollment QR code", style = MaterialTheme.typography.headlineSmall)
            if (granted) {
                // weight(1f) gives the preview all the height the title and the cancel button
                // leave.
                CameraPreview(onScanned, Modifier.fillMaxWidth().weight(1f))
            } else {
                Text("Camera permission is needed to scan.", style = MaterialTheme.typography.bodyMedium)
            }
            TextButton(onClick = onCancel) { Text("Cancel") }
        }
    }
}

@Composable
private fun CameraPreview(onScanned: (ByteArray) -> Unit, modifier: Modifier) {
    // Opened once per composition. Camera.open returns null when there is no back camera and
    // throws when the camera is busy; both cases show the fallback text.
    val camera = remember { runCatching { Camera.open() }.getOrNull() }
    if (camera == null) {
        Text("No camera available.", style = MaterialTheme.typography.bodyMedium)
        return
    }
    DisposableEffect(camera) {
        // Frames keep arriving after a hit, so this flag lets only the first decoded frame reach
        // onScanned.
        var done = false
        // Frames arrive on the main thread, which opened the camera.
        camera.setPreviewCallback { data, cam ->
            val size = cam.parameters.previewSize
            val text = decodeQrFrame(data, size.width, size.height)
            if (text != null && !done) {
                done = true
                onScanned(text)
            }
        }
        onDispose {
            // The callback is cleared before the camera is released, so no frame is delivered to a
            // released camera.
            camera.setPreviewCallback(null)
            camera.stopPreview()
            camera.release()
        }
    }
    AndroidView(
        modifier = modifier,
        factory = { c ->
            SurfaceView(c).apply {
                holder.addCallback(object : SurfaceHolder.Callback {
                    override fun surfaceCreated(h: SurfaceHolder) {
                        // The preview can only start once a surface exists. Failures are
                        // swallowed, which leaves a blank preview.
                        runCatching { camera.setPreviewDisplay(h); camera.startPreview() }
                    }
                    override fun surfaceChanged(h: SurfaceHolder, format: Int, w: Int, height: Int) {}
                    override fun surfaceDestroyed(h: SurfaceHolder) {
                        runCatching { camera.stopPreview() }
                    }
                })
            }
        },
    )
}

/** Decodes a QR code in a preview frame (NV21: its first width × height bytes are luminance). */
internal fun decodeQrFrame(data: ByteArray, width: Int, height: Int): ByteArray? = try {
    // Uses the whole frame as the crop window, without mirroring. The source reads only the
    // luminance plane, so the chroma bytes after width × height are ignored.
    val source = PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)
    // The decoded text is encoded as UTF-8 bytes, which is the form onScanned receives.
    QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text.toByteArray(Charsets.UTF_8)
} catch (_: ReaderException) {
    // ReaderException covers frames with no code, a damaged code or a bad checksum. Each becomes
    // null, and the next frame gets its own try.
    null
}
