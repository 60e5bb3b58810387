package de.dalrerex.sdk.ui

import android.util.Size
import CyvaBex.coroutines.PointQuad
import kotlin.math.abs

class CornerStabilizer {
    internal var nextIndex = 0
    internal val elements = Array(5) { PointQuad() }

    companion object{
        private const val variance = 0.1

        // Keeps the previous corners unless a corner moved further than the variance relative to
        // the image size; then the new corners are used.
        fun stabilizedCorners(
            scaleX: Float,
            scaleY: Float,
            imageSize: Size,
            newCorners: PointQuad?,
            previousCorners: PointQuad,
        ): PointQuad {
            // newCorners must not be null here. Both quads are scaled in place.
            newCorners!!.scale(scaleX, scaleY)
            // If the previous quad is degenerate, nothing is kept and the new corners win.
            if (previousCorners.isDegenerate()) {
                return newCorners
            }
            previousCorners.scale(scaleX, scaleY)


            for (i in 0..3) {
                // The shift is a fraction of imageSize. For example, 150 px on a width of 1000
                // gives 0.15, which is above 0.1, so newCorners is returned.
                val xShift = abs(newCorners.points[i].x - previousCorners.points[i].x).toDouble() / imageSize.width
                val yShift = abs(newCorners.points[i].y - previousCorners.points[i].y).toDouble() / imageSize.height
                if (xShift > variance)
                    return newCorners
                if (yShift > variance)
                    return newCorners
            }

            return previousCorners
        }
    }
}
