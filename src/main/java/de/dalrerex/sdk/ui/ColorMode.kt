/*
 * Mutable holder for color mode, contrast, brightness and direction. setValues overwrites all four
 * values together.
 */
package de.dalrerex.sdk.ui

import androidx.annotation.Keep

@Keep
class ColorMode {
    var mColorMode = 0
    var mContrast = 0
    var mBrightness = 0
    var mDirection: Byte = 0

    fun setValues(
        colorMode: Int,
        contrast: Int,
        brightness: Int,
        direction: Byte
    ) {
        mColorMode = colorMode
        mContrast = contrast
        mBrightness = brightness
        mDirection = direction
    }
}
