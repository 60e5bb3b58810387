/*
 * Holds one camera image together with its width and height.
 */
package CyvaBex.coroutines

import androidx.camera.core.ImageProxy

class CameraFrame(val cameraPixelBuffer: ImageProxy, val width: Int, val height: Int) {
}
