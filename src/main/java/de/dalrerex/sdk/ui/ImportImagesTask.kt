/*
 * Feeds every source image to the fragment's processImage, either from picked gallery URIs read
 * through the content resolver or from configured files. HEIC files are first decoded to a bitmap
 * and re-encoded as JPEG. All other files are passed as their raw bytes. The shared badImages
 * counter lets the caller read the rejection count after run.
 */
package de.dalrerex.sdk.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import kotlin.jvm.internal.Ref

/**
 * Adds one to badImages for every image that processImage rejects, then reports that count
 * with the total.
 */
internal class ImportImagesTask(
    private val fragment: EditImageFragment,
    private var badImages: Ref.IntRef
) {


    suspend fun run() {

        when (ActivityDalrerex.documentScannerConfiguration.source) {
            Source.GALLERY, Source.GALLERY_MULTIPLE -> {
                for (uri in ActivityDalrerex.pickedUris) {  // read the raw image data of the picked uri
                    val inputStream =
                        fragment.activity?.contentResolver?.openInputStream(uri)
                    // use closes the stream, also when reading fails
                    val rawImageData = inputStream?.use { it.readBytes() }

                    if (!fragment.processImage(rawImageData)) {
                        badImages.element++;
                    }

                }
                // For example, five picked URIs with two rejected give reportFailedImports(2, 5).
                fragment.reportFailedImports(badImages.element, ActivityDalrerex.pickedUris.size)

            }
            else -> {
                // import file
                for (currentImage in ActivityDalrerex.documentScannerConfiguration.sourceImages) {
                    // Upper-casing makes "heic" and "Heic" match as well.
                    val fileExtension = currentImage.extension.uppercase()

                    if (fileExtension == "HEIC") {
                        // we have to decode the image first
                        var bitmap = BitmapFactory.decodeFile(currentImage.absolutePath)
                        var jpegData: ByteArray? = null

                        // If decoding returns null, jpegData stays null and processImage receives
                        // null.
                        bitmap?.let {
                            val stream = ByteArrayOutputStream()
                            // Quality 100 keeps the re-encoded image at the highest JPEG quality.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                            bitmap.recycle()
                            jpegData = stream.toByteArray()
                            stream.close()
                        }

                        if (!fragment.processImage(jpegData)) {
                            badImages.element++;
                        }
                        bitmap?.recycle()
                    } else {
                        // The whole file is read into memory before processing.
                        val rawImageData = currentImage.readBytes()
                        if (!fragment.processImage(rawImageData)) {
                            badImages.element++;
                        }
                    }
                }

              fragment.reportFailedImports(badImages.element, ActivityDalrerex.documentScannerConfiguration.sourceImages.size)
            }
        }
    }
}
