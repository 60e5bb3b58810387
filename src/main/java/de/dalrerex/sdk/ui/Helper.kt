/*
 * Converts between pixels and dp using the system display density, and treats a Point at the
 * origin as empty.
 */
package de.dalrerex.sdk.ui

import android.content.res.Resources
import android.graphics.Point
import android.util.DisplayMetrics
import androidx.annotation.Keep

@Keep
object Helper {
    /**
     * Divides by densityDpi/160, so 100 px at 320 dpi gives 50.0 dp.
     */
    fun pxToDp(px: Double): Double {
        return px / (Resources.getSystem().displayMetrics.densityDpi.toDouble() / DisplayMetrics.DENSITY_DEFAULT)
    }

    /**
     * Multiplies before dividing in integer math, so 10 dp at 240 dpi gives 2400/160 = 15 px, and
     * fractions are truncated.
     */
    fun dpToPx(dp: Int): Int {
        return dp * Resources.getSystem().displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT
    }


    fun pointIsEmpty(p: Point) : Boolean {
        return p.x == 0 && p.y == 0
    }
}
