/*
 * Shows a live preview from camera 0 in Compose and reports the text of a QR code read from its
 * frames. The AndroidView factory opens the camera and sets its focus. It attaches a preview
 * callback that decodes each NV21 frame through decodeQr, and builds a SurfaceView whose holder
 * callback starts the preview once the surface exists. The camera travels on the view's tag, so
 * onRelease can detach the callback and release it, and surfaceDestroyed reads the same tag to
 * decide whether to stop the preview.
 */
package am.ds.brokerx8.ui

import android.hardware.Camera
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * Camera preview that decodes each frame with ZXing and hands the text of the first QR code
 * found to [onScanned]. The preview's view carries its camera as its tag.
 */
@Suppress("DEPRECATION")
@Composable
fun QrScanner(onScanned: (String) -> Unit, modifier: Modifier = Modifier) {
    // rememberUpdatedState lets the preview callback, which is built once in the factory, always
    // call the latest onScanned passed in by recomposition.
    val scanned by rememberUpdatedState(onScanned)
    AndroidView(
        factory = { context ->
            val camera = Camera.open(0)
            camera.parameters = camera.parameters.apply {
                // A null supportedFocusModes list compares as not true, so the camera keeps its
                // default focus mode.
                if (supportedFocusModes?.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) == true)
                    focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
            }
            val size = camera.parameters.previewSize
            var done = false
            camera.setDisplayOrientation(90)
            // Frames are NV21: the first width*height bytes are the luminance plane ZXing reads.
            camera.setPreviewCallback { data, _ ->
                val text = if (done) null else decodeQr(data, size.width, size.height)
                // Once a frame decodes, done is set and later frames skip decoding, so scanned
                // runs at most once per camera view.
                if (text != null) {
                    done = true
                    scanned(text)
                }
            }
            SurfaceView(context).apply {
                // The camera rides on the tag because onRelease receives only the view and must
                // reach the camera through it.
                tag = camera
                holder.addCallback(object : SurfaceHolder.Callback {
                    override fun surfaceCreated(holder: SurfaceHolder) {
                        // The preview needs a created surface, so it starts here rather than in
                        // the factory.
                        camera.setPreviewDisplay(holder)
                        camera.startPreview()
                    }
                    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
                    // After onRelease the camera is released and the tag cleared.
                    override fun surfaceDestroyed(holder: SurfaceHolder) {
                        // stopPreview is called only while the view still holds the camera on its
                        // tag.
                        if (tag != null) camera.stopPreview()
                    }
                })
            }
        },
        modifier = modifier,
        onRelease = { view ->
            val camera = view.tag as Camera
            view.tag = null
            camera.setPreviewCallback(null)
            camera.release()
        },
    )
}

private fun decodeQr(data: ByteArray, width: Int, height: Int): String? {
    // The crop covers the whole frame, and the last argument keeps it unmirrored; for a 640×480
    // preview, the first 307,200 bytes are read.
    val source = PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)
    return try {
        QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    } catch (e: ReaderException) {
        // ReaderException covers frames with no readable code, so null here means the next frame
        // is tried.
        null
    }
}
