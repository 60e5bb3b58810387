package de.dalrerex.sdk.ui

import android.util.Size
import CyvaBex.coroutines.PointQuad
import kotlin.math.abs

class CornerStabilizer {
    internal var frameCount = 0
    internal var nextIndex = 0
    internal val elements = Array(5) { PointQuad() }

    companion object{
        private const val variance = 0.1

        // Keeps the previous corners (src2) unless a corner moved further than the variance
        // relative to the image size; then the new corners (src1) are used.
        fun stabilizedCorners(
            imageWidth: Float,
            imageHeight: Float,
            imageSize: Size,
            src1: PointQuad?,
            src2: PointQuad,
        ): PointQuad {
            // src1 must not be null here. Both quads are scaled in place.
            src1!!.scale(imageWidth, imageHeight)
            // If the previous quad is degenerate, nothing is kept and the new corners win.
            if (src2.isDegenerate()) {
                return src1
            }
            src2.scale(imageWidth, imageHeight)


            for (i in 0..3) {
                // The shift is a fraction of imageSize. For example, 150 px on a width of 1000
                // gives 0.15, which is above 0.1, so src1 is returned.
                val xShift = abs(src1.points[i].x - src2.points[i].x).toDouble() / imageSize.width
                val yShift = abs(src1.points[i].y - src2.points[i].y).toDouble() / imageSize.height
                if (xShift > variance)
                    return src1
                if (yShift > variance)
                    return src1
            }

            return src2
        }
    }
}
