package de.dalrerex.sdk.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.util.Log
import de.dalrerex.sdk.DalrerexSDK
import kotlin.math.abs

/**
 * This class will be used for drawing the four points of document corners using a value animator.
 *
 * @property polygonPath create a [Path] to fill up the corners
 * @property auxPath secondary [Path], reset on every draw
 * @property scanColor the scan polygon colour resolved from the theme
 * @property strokePaint set the [Paint] stroke for the drawable
 * @property fillPaint set the [Paint] fill for the drawable
 * @property animator create a [ValueAnimator] to animate the points of the drawable
 * @property prevCorner0 previous point of corner 0
 * @property prevCorner1 previous point of corner 1
 * @property prevCorner2 previous point of corner 2
 * @property prevCorner3 previous point of corner 3
 * @property corner0 current point of corner 0
 * @property corner1 current point of corner 1
 * @property corner2 current point of corner 2
 * @property corner3 current point of corner 3
 * @property stopRequested if stop of animation is requested
 * @property running if the animation is running
 * @property deltaXCorner1 ΔX of the point of corner 1
 * @property deltaYCorner1 ΔY of the point of corner 1
 * @property deltaXCorner0 ΔX of the point of corner 0
 * @property deltaYCorner0 ΔY of the point of corner 0
 * @property deltaXCorner2 ΔX of the point of corner 2
 * @property deltaYCorner2 ΔY of the point of corner 2
 * @property deltaXCorner3 ΔX of the point of corner 3
 * @property pointX1 X of the point of corner 1
 * @property pointY1 Y of the point of corner 1
 * @property pointX2 X of the point of corner 2
 * @property pointY2 Y of the point of corner 2
 * @property pointX3 X of the point of corner 3
 * @property pointY3 Y of the point of corner 3
 */
class CameraPathDrawable : Drawable() {

    private val polygonPath = Path()
    private val auxPath = Path()

    private val scanColor = resolveThemeColor(DalrerexSDK.context, R.attr.dalrerex_colorScanPolygon)
    private val strokePaint = Paint().apply {
        style = Paint.Style.STROKE
        isAntiAlias = true
        color = scanColor
        strokeWidth = Helper.dpToPx(4).toFloat()
    }
    private val fillPaint = Paint().apply {
        style = Paint.Style.FILL
        color = scanColor
        alpha = 90
    }
    private var animator: ValueAnimator? = null

    private var prevCorner0 = Point(0, 0)
    private var prevCorner1 = Point(0, 0)
    private var prevCorner2 = Point(0, 0)
    private var prevCorner3 = Point(0, 0)

    private var corner0 = Point(0, 0)
    private var corner1 = Point(0, 0)
    private var corner2 = Point(0, 0)
    private var corner3 = Point(0, 0)

    private var stopRequested = false
    private var running = false

    private var deltaXCorner1 = 0f
    private var deltaYCorner1 = 0f
    private var deltaXCorner0 = 0f
    private var deltaYCorner0 = 0f
    private var deltaXCorner2 = 0f
    private var deltaYCorner2 = 0f
    private var deltaXCorner3 = 0f

    private var pointX1 = 0f
    private var pointY1 = 0f
    private var pointX2 = 0f
    private var pointY2 = 0f
    private var pointX3 = 0f
    private var pointY3 = 0f

    /**
     * Draw the four points of document and animate on the preview
     */
    override fun draw(canvas: Canvas) {
        // Nothing is drawn before startAnimating has created the animator, which the animatedValue
        // read below depends on.
        if (animator == null) return
        try {
            // Draws only when both the current and the previous corner sets have at least one
            // point that Helper.pointIsEmpty does not report empty; otherwise both paints go
            // transparent and the path is drawn invisibly.
            if ((!Helper.pointIsEmpty(corner0) || !Helper.pointIsEmpty(corner1) || !Helper.pointIsEmpty(corner2) || !Helper.pointIsEmpty(corner3)) && (!Helper.pointIsEmpty(prevCorner0) || !Helper.pointIsEmpty(prevCorner1) || !Helper.pointIsEmpty(prevCorner2) || !Helper.pointIsEmpty(prevCorner3))) {
                strokePaint.color = scanColor
                fillPaint.color = scanColor
                // Setting the colour also replaces the alpha, so the fill alpha must be reapplied
                // after the colour, not before.
                fillPaint.alpha = 90
            } else {
                strokePaint.color = Color.TRANSPARENT
                fillPaint.color = Color.TRANSPARENT
            }

            polygonPath.reset()
            auxPath.reset()
            // Runs from 0 to 1 over each 200 ms cycle.
            val value = animator!!.animatedValue as Float

            deltaXCorner1 = (abs(corner1.x - prevCorner1.x) * value)
            deltaYCorner1 = (abs(corner1.y - prevCorner1.y) * value)
            deltaXCorner0 = (abs(corner0.x - prevCorner0.x) * value)
            deltaYCorner0 = (abs(corner0.y - prevCorner0.y) * value)
            deltaXCorner2 = (abs(corner2.x - prevCorner2.x) * value)
            deltaYCorner2 = (abs(corner2.y - prevCorner2.y) * value)
            deltaXCorner3 = (abs(corner3.x - prevCorner3.x) * value)
            val deltaYCorner3 = (abs(corner3.y - prevCorner3.y) * value)
            // Moves each coordinate from the previous toward the current corner by the animated
            // fraction. Example: prev x 100, current x 40, value 0.25 gives delta 15 and x 85; at
            // value 1 it reaches 40.
            pointX1 =
                if (prevCorner1.x < corner1.x) prevCorner1.x + deltaXCorner1 else prevCorner1.x - deltaXCorner1
            pointY1 =
                if (prevCorner1.y < corner1.y) prevCorner1.y + deltaYCorner1 else prevCorner1.y - deltaYCorner1
            val pointX0 =
                if (prevCorner0.x < corner0.x) prevCorner0.x + deltaXCorner0 else prevCorner0.x - deltaXCorner0
            val pointY0 =
                if (prevCorner0.y < corner0.y) prevCorner0.y + deltaYCorner0 else prevCorner0.y - deltaYCorner0
            pointX2 =
                if (prevCorner2.x < corner2.x) prevCorner2.x + deltaXCorner2 else prevCorner2.x - deltaXCorner2
            pointY2 =
                if (prevCorner2.y < corner2.y) prevCorner2.y + deltaYCorner2 else prevCorner2.y - deltaYCorner2
            pointX3 =
                if (prevCorner3.x < corner3.x) prevCorner3.x + deltaXCorner3 else prevCorner3.x - deltaXCorner3
            pointY3 =
                if (prevCorner3.y < corner3.y) prevCorner3.y + deltaYCorner3 else prevCorner3.y - deltaYCorner3

            polygonPath.moveTo(pointX0, pointY0)
            polygonPath.lineTo(pointX1, pointY1)
            polygonPath.lineTo(pointX2, pointY2)
            polygonPath.lineTo(pointX3, pointY3)

            polygonPath.close()
            // The stroke is drawn first and the semi-transparent fill (alpha 90 of 255) over it.
            canvas.drawPath(polygonPath, strokePaint)
            canvas.drawPath(polygonPath, fillPaint)

        } catch (e: Exception) {
            // A failed frame is only logged; the next animator update draws again.
            Log.d("DalrerexSDK", "CameraPathDrawable draw: ", e)
        }
    }

    override fun setAlpha(alpha: Int) {
        //not required to override
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        //not required to override
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int {
        // Translucent because the fill is partly transparent and the paints may be fully
        // transparent.
        return PixelFormat.TRANSLUCENT
    }

    /**
     * Start the animation of the document borders.
     */
    fun startAnimating() {
        // Repeated calls are ignored until clear resets running.
        if (running) return
        running = true
        stopRequested = false

        try {
            advancePoints()
            if (animator == null) {
                // Created once and reused on later starts, so the listeners are attached only
                // once.
                animator = ValueAnimator.ofFloat(0f, 1f)
                animator?.apply {
                    setFloatValues(0f, 1f)
                    duration = 200
                    // With infinite repeats, onAnimationEnd is reached only through cancel; each
                    // cycle boundary goes through onAnimationRepeat instead.
                    repeatCount = ValueAnimator.INFINITE
                    addUpdateListener(::onAnimationUpdate)
                    addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            // Nothing to do once a picture is being taken
                            if (ImageManager.captureStatus >= ImageManager.CaptureStatus.TAKE_PICTURE) return

                            if (!stopRequested) {
                                advancePoints()
                                animator?.start()
                            }
                        }

                        override fun onAnimationRepeat(animation: Animator) {
                            // Nothing to do once a picture is being taken
                            if (ImageManager.captureStatus >= ImageManager.CaptureStatus.TAKE_PICTURE) return

                            // At every cycle boundary the current corners become the start points
                            // and the latest preview points become the targets, so each cycle
                            // animates from the last detected shape to the newest one.
                            if (!stopRequested) advancePoints()
                        }
                    })
                }
            }
            animator?.start()

        } catch (e: Exception) {
            Log.d("DalrerexSDK", "CameraPathDrawable startAnimating: ", e)
        }
    }

    /**
     * Clears the animator and stops running it
     */
    fun clear() {
        // Set before cancelling: cancel triggers onAnimationEnd, which restarts the animator
        // unless this flag is already set.
        stopRequested = true

        try {
            animator?.cancel()
            clearPoints()
            // Redraws once so the cleared corners replace the last polygon on screen.
            invalidateSelf()
            running = false
        } catch (e: Exception) {
            Log.d("DalrerexSDK", "CameraPathDrawable clear: ", e)
        }
    }

    /**
     * Set all the points to Point (0, 0) for clearing drawing
     */
    private fun clearPoints() {
        try {
            prevCorner0 = Point(0, 0)
            prevCorner1 = Point(0, 0)
            prevCorner2 = Point(0, 0)
            prevCorner3 = Point(0, 0)
            corner0 = Point(0, 0)
            corner1 = Point(0, 0)
            corner2 = Point(0, 0)
            corner3 = Point(0, 0)
        } catch (e: Exception) {
            Log.d("DalrerexSDK", "CameraPathDrawable clearPoints: ", e)
        }
    }

    /**
     * Get latest point calculated in ImageManager based on corners detected
     */
    private fun advancePoints() {
        // After clear, no new points are fetched, so the reset corners stay at (0, 0).
        if (stopRequested) return

        prevCorner0 = corner0
        prevCorner1 = corner1
        prevCorner2 = corner2
        prevCorner3 = corner3

        corner0 = ImageManager.getPreviewPoint(0)
        corner1 = ImageManager.getPreviewPoint(1)
        corner2 = ImageManager.getPreviewPoint(2)
        corner3 = ImageManager.getPreviewPoint(3)
    }

    /**
     * Invalidates the drawing on every [ValueAnimator] update unless a picture is being taken
     */
    private fun onAnimationUpdate(animation: ValueAnimator) {
        try {
            // While a picture is being taken no redraw is requested, so the polygon stays as last
            // drawn.
            if (ImageManager.captureStatus >= ImageManager.CaptureStatus.TAKE_PICTURE) return
            invalidateSelf()
        } catch (e: Exception) {
            Log.d("DalrerexSDK", "CameraPathDrawable onAnimationUpdate: ", e)
        }
    }
}
