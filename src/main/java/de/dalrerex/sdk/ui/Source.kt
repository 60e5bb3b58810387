/*
 * Names where page images come from: camera, one image, or gallery picks.
 */
package de.dalrerex.sdk.ui

import androidx.annotation.Keep

@Keep
enum class Source {
    CAMERA,
    IMAGE,
    GALLERY,
    GALLERY_MULTIPLE
}
