/*
 * Shows a bitmap scaled to fit inside the view's padding and lets the user drag a four-corner crop
 * outline over it, with a round magnifier while a finger is down. setImageBitmap records the image
 * size and attaches the touch listener. setFrame then derives the fit scale and image matrix, and
 * the first onDraw places the corners inside the image bounds left/top/right/bottom. onTouch picks
 * the nearest corner or edge midpoint on ACTION_DOWN, moveNearestPoint reshapes the corners on
 * each event, and updateEdgePoints keeps the midpoints in step. Corners are view pixels with
 * padding included; getPointsWithNoPadding strips the padding for callers.
 */
package de.dalrerex.sdk.ui

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import de.dalrerex.sdk.DalrerexSDK
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

internal class CroppingImageView(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs), View.OnTouchListener {
    /**
     * Bounds of the displayed image in view coordinates, padding included. They stay 0 until
     * detectCorners runs on the first draw, and touches and corners are clamped into them.
     */
    private var top: Float = 0.0f
    private var bottom: Float = 0.0f
    private var left: Float = 0.0f
    private var right: Float = 0.0f
    /**
     * When built from the bounds, the corners run clockwise: 0 top-right, 1 bottom-right, 2
     * bottom-left, 3 top-left. moveNearestPoint and drawCropOverlay index all four directly.
     */
    val corners = ArrayList<PointF>()
    /**
     * Midpoints of the outline edges; entry i lies between corners i and (i + 1) % 4, so 0 is the
     * right side, 1 the bottom, 2 the left and 3 the top.
     */
    val edgePoints = ArrayList<PointF>()
    var touchX: Float = 0.0f
    var touchY: Float = 0.0f
    /**
     * Set by ACTION_DOWN and ACTION_MOVE, cleared by ACTION_UP and ACTION_CANCEL; onDraw shows the
     * magnifier only while it is true.
     */
    var touching: Boolean = false
    /**
     * Radius of every corner and edge handle circle drawn by drawCropOverlay.
     */
    private val touchRadius = Helper.dpToPx(10)

    /**
     * Built lazily, so the theme lookup happens on first use; a colour in the scanner
     * configuration, when present, replaces the theme colour. magLinePaint and fillPaint copy this
     * colour, so building either one builds this paint first.
     */
    private val circlePaint: Paint by lazy {
        Paint().apply {
            isAntiAlias = true
            color = resolveThemeColor(DalrerexSDK.context, R.attr.dalrerex_colorScanPolygon)
            ActivityDalrerex.documentScannerConfiguration.colorConfig.colorScanPolygon?.let {
                color = getColorForTheme(context, it)
            }
            strokeWidth = Helper.dpToPx(2).toFloat()
        }
    }

    private val magLinePaint: Paint by lazy {
        Paint().apply {
            isAntiAlias = true
            color = circlePaint.color
            strokeWidth = Helper.dpToPx(3).toFloat()
        }
    }

    /**
     * An alpha of 60 out of 255 keeps the tint over the crop area mostly transparent.
     */
    private val fillPaint: Paint by lazy {
        Paint().apply {
            isAntiAlias = true
            color = circlePaint.color
            alpha = 60
        }
    }

    /**
     * Guards the one-time corner placement in onDraw, which has to wait until setFrame has
     * computed scale.
     */
    private var layoutDone = false

    init {
        scaleType = ImageView.ScaleType.MATRIX
    }

    var frameWidth = 0
    var frameHeight = 0
    var scaledWidth = 0
    var scaledHeight = 0

    var imageWidth = 0
    var imageHeight = 0

    /**
     * Factor from bitmap pixels to view pixels, chosen in setFrame so that the whole image fits
     * the frame.
     */
    private var scale = 0f

    private val displayMatrix: Matrix = Matrix()
    private val shaderMatrix: Matrix = Matrix()

    /**
     * The magnifier centre sits magRadius + edgeMargin below the top edge. On the left side it
     * sits the same distance in from the left edge (minMagX).
     */
    private val magRadius = Helper.dpToPx(45)

    var magCenterX = 0f
    private val edgeMargin = Helper.dpToPx(2)
    private val magCenterY = magRadius + edgeMargin
    private val minMagX = magCenterY.toFloat()
    /**
     * Set in setFrame; drawMagnifier uses it as the lens centre when the touch is in the
     * upper-left part of the image.
     */
    var maxMagX = 0f
    /**
     * Frame space left over after fitting, in view pixels. Half of it is the gap between the
     * padding and the image, which drawMagnifier subtracts to map view points back to bitmap
     * pixels.
     */
    private var overflowX = 0.0
    private var overflowY = 0.0

    /**
     * closestEdge is re-read by updateEdgePoints after every move, so moveNearestPoint always
     * measures from the edge's current midpoint.
     */
    var closestCorner = PointF(0f,0f)
    var closestEdge: PointF = PointF(0f, 0f)

    /**
     * Picked on ACTION_DOWN and kept for the whole gesture; nearEdge decides which of the two
     * indices moveNearestPoint uses. indexOf gives -1 if the picked point is not in its list.
     */
    var edgeIndex = 0
    var cornerIndex = 0
    var nearEdge = false

    // cropping path
    private val cropPath: Path = Path()

    // magnifier bitmap shader
    private var bitmapShader: BitmapShader? = null
    /**
     * Paints the magnifier circle; drawMagnifier attaches the bitmap shader on first use.
     */
    private val bitmapPaint: Paint = Paint()

    /**
     * Translation of the bitmap inside the lens, recomputed on every drawMagnifier call.
     */
    private var shaderOffsetX = 0f
    private var shaderOffsetY = 0f

    /**
     * Calls the superclass setter directly, so the override's updates to the shader and image size
     * are skipped when the bitmap is dropped.
     */
    public override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        super.setImageBitmap(null)
    }

    /**
     * The bounds hold the fitted image only after detectCorners has run; before that all four
     * points land at (0, 0).
     */
    fun resetCorners() {
        corners.clear()
        corners.add(PointF(right, top))
        corners.add(PointF(right, bottom))
        corners.add(PointF(left, bottom))
        corners.add(PointF(left, top))
        updateEdgePoints()
    }


    /** Funktion die die Scan-Punkte zurückgibt ohne den Padding Wert zu addieren
     */
    internal fun getPointsWithNoPadding(): List<PointF> {
        // Needs four corners, because corners[i] throws otherwise. Example: a corner at (120, 80)
        // with paddingLeft 20 and paddingTop 10 becomes (100, 70).
        val scanPoints = mutableListOf<PointF>()
        for (i in 0..3) {
            val scanPoint = PointF(corners[i].x - this.paddingLeft,
                corners[i].y - this.paddingTop)
            scanPoints.add(scanPoint)
        }
        return scanPoints
    }

    /**
     * Shifts ImageManager's four screen points by the padding. ensureDefaultCorners then swaps
     * them for the image bounds when they look unset.
     */
    fun resetCornersWithPadding() {
        corners.clear()
        for (i in 0..3) {
            val scanPoint = ImageManager.getScreenPoint(i)
            corners.add(PointF(scanPoint.x + this.paddingLeft, scanPoint.y + this.paddingTop))
        }
        ensureDefaultCorners()
        updateEdgePoints()
    }


    /**
     * context must be an Activity or the cast throws. runOnUiThread runs at once on the UI thread
     * and otherwise posts, so from a background thread true comes back before the view has the
     * image. On a null bitmap the result of Logger.error is returned.
     */
    fun requestImage(): Boolean {
        val bitmap = ImageManager.getAktImagePage(1, 1500)
        if (bitmap == null) {
            return Logger.error("CroppingImageView getting bitmap failed")
        }
        (context as Activity).runOnUiThread {
            setImageBitmap(bitmap)
        }
        return true
    }

    override fun setImageBitmap(bm: Bitmap?) {
        super.setImageBitmap(bm)
        // The magnifier's shader is rebuilt from the new bitmap on its next draw.
        bitmapShader = null
        // With a null bitmap there is no drawable, so the recorded size stays as it was and no
        // listener is attached; touches are handled only once an image is set.
        if (drawable != null) {
            imageWidth = drawable.intrinsicWidth
            imageHeight = drawable.intrinsicHeight
            setOnTouchListener(this)
        }
    }

    /**
     * Returns true for every event, null included, so the view keeps receiving the MOVE and UP
     * events of the gesture.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (event == null) return true
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                touching = true
                touchX = event.x
                touchY = event.y

                // Clamping means a finger beyond the image pulls the handle only as far as the
                // image edge.
                if (touchX <= left) touchX = left
                if (touchX >= right) touchX = right
                if (touchY <= top) touchY = top
                if (touchY >= bottom) touchY = bottom

                // The returned points are the list entries themselves, so indexOf finds them; ties
                // go to the lower index.
                closestCorner = getClosestCornerPoint()
                cornerIndex = this.corners.indexOf(closestCorner)
                closestEdge = getClosestEdgePoint()
                edgeIndex = this.edgePoints.indexOf(closestEdge)

                val distanceCorner = sqrt(
                    (closestCorner.x - touchX) * (closestCorner.x - touchX) + (closestCorner.y - touchY) * (closestCorner.y - touchY)
                )
                val distanceEdge = sqrt(
                    (closestEdge.x - touchX) * (closestEdge.x - touchX) + (closestEdge.y - touchY) * (closestEdge.y - touchY)
                )

                // Ties favour the edge. Example: with a touch at (100, 100), the nearest corner
                // (0, 0) is 141.4 away and the nearest midpoint (100, 150) is 50 away, so the edge
                // is dragged.
                nearEdge = distanceEdge <= distanceCorner

                moveNearestPoint()

                invalidate()
            }

            // Nothing is re-picked here: the indices and nearEdge from ACTION_DOWN stay in force
            // until the finger lifts.
            MotionEvent.ACTION_MOVE -> {
                touching = true
                touchX = event.x
                touchY = event.y

                if (touchX <= left) touchX = left
                if (touchX >= right) touchX = right
                if (touchY <= top) touchY = top
                if (touchY >= bottom) touchY = bottom

                moveNearestPoint()
                invalidate()
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                touching = false
                invalidate()
            }
        }

        return true
    }

    companion object {
        /**
         * Returns the shift for corner p1 when its edge is dragged by margin along the drag axis,
         * which is x for vertical edges and y for horizontal ones. The shift is margin on that
         * axis plus a slide along the direction from p1 to closest. The slide's length xDif comes
         * from a ratio of sines of the angles alpha1 and alpha2. Example: for the right edge with
         * a level top edge, alpha1 is 0, so xDif is 0 and the result is (margin, 0).
         */
        private fun computeOffset(
            margin: Float,
            p1: PointF,
            p2: PointF,
            closest: PointF,
            isVertical: Boolean
        ): PointF {
            var aP1 = p1
            var aP2 = p2
            var aClosest = closest

            // Swapping x and y lets the vertical-edge case reuse the horizontal-edge formulas; the
            // result is swapped back on return.
            fun PointF.flip() = PointF(y, x)

            if (isVertical) {
                aP1 = aP1.flip()
                aP2 = aP2.flip()
                aClosest = aClosest.flip()
            }

            // alpha1 is the angle of p1→p2 against the y axis and alpha2 the angle of p1→closest
            // against the x axis; both are atan results and lie in (−π/2, π/2).
            val alpha1 = atan((aP2.x - aP1.x) / (aP2.y - aP1.y))
            val alpha2 = atan((aP1.y - aClosest.y) / (aP1.x - aClosest.x))

            // tan(alpha1) times margin is how far the line p1→p2 runs sideways over a step of
            // margin; the branches below scale it by a ratio of sines.
            val distance = tan(alpha1) * margin
            val xDif: Float

            // alphaOuter is π/2 plus |alpha1| when p1→p2 runs toward smaller x or larger y, and
            // π/2 minus |alpha1| otherwise.
            if (aP1.x > aP2.x || aP2.y > aP1.y) {
                //Falscherum
                val alphaOuter = (Math.PI / 2 + abs(alpha1)).toFloat()
                val alphaInnerYes = (Math.PI - abs(alphaOuter) - abs(alpha2)).toFloat()
                xDif = abs(sin(alphaOuter) / sin(alphaInnerYes) * distance)
            } else {
                val alphaOuter = (Math.PI / 2 - abs(alpha1)).toFloat()
                val alphaInnerNo = (Math.PI - abs(alphaOuter) - abs(alpha2)).toFloat()
                xDif = abs(sin(alphaOuter) / sin(alphaInnerNo) * distance)
            }

            // The slide is laid along the p1→closest direction, and its sign flips once for each
            // orientation test and once more for a positive margin. Margin is then added to the
            // drag-axis coordinate.
            val result = PointF().apply {
                x = abs(cos(alpha2) * xDif)
                y = abs(sin(alpha2) * xDif)

                if (aP1.x > aP2.x) {
                    x = -x
                    y = -y
                }

                if (aP2.y > aP1.y) {
                    x = -x
                    y = -y
                }
                if (margin > 0) {
                    y = -y
                    x = -x
                }
                y += margin
            }

            return if (isVertical) result.flip() else result
        }
    }

    /**
     * Linear search with a strict comparison, so the first of several equally distant corners
     * wins. With fewer than four corners a new (0, 0) point is returned instead of a list entry.
     * Exceptions are logged and the best point so far is returned.
     */
    private fun getClosestCornerPoint(): PointF {
        var minIndex = 0
        var minDistance = Float.MAX_VALUE
        var bestPoint = PointF(0f, 0f)
        try {
            if (corners.size < 4) {
                return bestPoint
            }
            for (i in 0..3) {
                val x = corners[i].x
                val y = corners[i].y
                val dist = sqrt(
                    (x - touchX) * (x - touchX) + (y - touchY) * (y - touchY)
                )
                if (dist < minDistance) {
                    minIndex = i
                    minDistance = dist
                }
            }
            bestPoint = corners[minIndex]
        } catch (e: Exception) {
            Logger.error("CroppingImageView getClosestCornerPoint Exception: $e")
        }
        return bestPoint
    }

    /**
     * bestPoint is refreshed inside the loop, so after the last pass it is the nearest midpoint.
     * onTouch clamps touchY into [top, bottom] before calling, so the two early returns do not
     * fire from there.
     */
    private fun getClosestEdgePoint(): PointF {
        var minIndex = 0
        var minDistance = Float.MAX_VALUE
        var bestPoint = PointF(0f, 0f)
        try {
            if (edgePoints.size < 4) {
                return bestPoint
            }
            for (i in 0..3) {
                val x = edgePoints[i].x
                val y = edgePoints[i].y
                val dist = sqrt(
                    (x - touchX) * (x - touchX) + (y - touchY) * (y - touchY)
                )
                if (dist < minDistance) {
                    minIndex = i
                    minDistance = dist
                }
                if (touchY > bottom) return bestPoint
                if (touchY < top) return bestPoint
                bestPoint = edgePoints[minIndex]
            }
        } catch (e: Exception) {
            Logger.error("CroppingImageView getClosestEdgePoint Exception: $e")
        }
        return bestPoint
    }

    public override fun setFrame(newLeft: Int, newTop: Int, newRight: Int, newBottom: Int): Boolean {
        // A zero-width frame returns here without deriving the scale and without calling
        // super.setFrame.
        if (newLeft == newRight) {
            return true
        }
        // The right-hand magnifier position, one radius plus margin in from the view's right edge.
        maxMagX = (newRight - newLeft - magRadius - edgeMargin).toFloat()

        // The image is fitted into this content area inside the padding.
        frameWidth = newRight - newLeft - paddingLeft - paddingRight
        frameHeight = newBottom - newTop - paddingTop - paddingBottom

        displayMatrix.reset()
        // Takes the width ratio, then the height ratio if the image would be too tall. Example:
        // for a 1500×2000 image in a 1000×1000 frame, 1000 / 1500 gives 0.667, but 2000 × 0.667 =
        // 1333 > 1000, so scale becomes 0.5.
        scale = frameWidth.toFloat() / imageWidth
        if (imageHeight * scale > frameHeight) {
            scale = frameHeight / imageHeight.toFloat()
        }
        val src = RectF(0f, 0f, imageWidth.toFloat(), imageHeight.toFloat())
        val dst = RectF(0f, 0f, frameWidth.toFloat(), frameHeight.toFloat())
        // CENTER scales the image to fit dst with its aspect ratio kept and centres it, matching
        // the bounds that detectCorners derives from scale.
        displayMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER)

        imageMatrix = displayMatrix
        ImageManager.calcScaleToView(frameWidth, frameHeight)

        // Continuing the example: 1500 × 0.5 = 750 against 1000 leaves overflowX 250, while 2000 ×
        // 0.5 = 1000 leaves overflowY 0.
        overflowX = abs(imageWidth * scale - frameWidth).toDouble()
        overflowY = abs(imageHeight * scale - frameHeight).toDouble()

        return super.setFrame(newLeft, newTop, newRight, newBottom)
    }

    /**
     * Exceptions from placement or drawing are logged and not rethrown.
     */
    public override fun onDraw(canvas: Canvas) {
        try {
            super.onDraw(canvas)
            // Placement waits for the first draw because it needs scale and the frame size from
            // setFrame.
            if (!layoutDone) {
                detectCorners()
                layoutDone = true
            }
            drawCropOverlay(canvas)

            if (touching)
                drawMagnifier(canvas)
        } catch (e: Exception) {
            Logger.error("CroppingImageView OnDraw Exception: $e")
        }
    }

    /**
     * The size test comes first, so the index checks run only on a four-point list. Corners are
     * also reset when both corner 0 and corner 1, truncated to Int, have the x value
     * ImageManager.offsetX + paddingLeft. The default order matches resetCorners.
     */
    fun ensureDefaultCorners() {
        val resetNeeded = (corners.size != 4) ||
                (corners[0].x.toInt() == ImageManager.offsetX + paddingLeft && corners[1].x.toInt() == ImageManager.offsetX + paddingLeft)
        if (resetNeeded) {
            corners.clear()
            corners.add(PointF(right, top))
            corners.add(PointF(right, bottom))
            corners.add(PointF(left, bottom))
            corners.add(PointF(left, top))
        }
    }

    /**
     * Example: corners (800, 100) and (800, 900) give edge 0 at (800, 500). With four midpoints
     * present, the entries are replaced by new objects, so closestEdge is re-read through
     * edgeIndex; otherwise four midpoints are appended.
     */
    fun updateEdgePoints() {
        if (corners.size != 4) {
            return
        }

        if (edgePoints.size == 4) {
            for (i in 0..3) {
                val j = (i + 1) % 4
                edgePoints[i] = PointF((corners[i].x + corners[j].x) / 2, (corners[i].y + corners[j].y) / 2)
            }
            if (edgeIndex != -1)
                closestEdge = edgePoints[edgeIndex]
        } else {
            edgePoints.add(PointF((corners[0].x + corners[1].x) / 2, (corners[0].y + corners[1].y) / 2))
            edgePoints.add(PointF((corners[1].x + corners[2].x) / 2, (corners[1].y + corners[2].y) / 2))
            edgePoints.add(PointF((corners[2].x + corners[3].x) / 2, (corners[2].y + corners[3].y) / 2))
            edgePoints.add(PointF((corners[3].x + corners[0].x) / 2, (corners[3].y + corners[0].y) / 2))
        }
    }

    fun detectCorners () {
        // init
        if (scaledWidth <= 0) {
            // Runs only while scaledWidth is not positive, so the bounds are derived once from the
            // scale set in setFrame.
            scaledWidth = (imageWidth * scale).toInt()
            scaledHeight = (imageHeight * scale).toInt()

            // Centres the scaled image using integer halves. A 1000 px frame with a 750 px image
            // gives right = paddingLeft + 875 and left = paddingLeft + 125.
            this.right = (paddingLeft + (frameWidth + scaledWidth) / 2).toFloat()
            this.top = (paddingTop + (frameHeight - scaledHeight) / 2).toFloat()
            this.left = right - scaledWidth
            this.bottom = top + scaledHeight
        }

        // corners already set: only update the edge points
        if (corners.size > 0) {
            // Corners that were set earlier, for example by resetCornersWithPadding, are kept;
            // only their midpoints are rebuilt.
            updateEdgePoints()
            return
        }
        // detect the corner points in the image
        val point1 = ImageDetectionPoint()
        val point2 = ImageDetectionPoint()
        val point3 = ImageDetectionPoint()
        val point4 = ImageDetectionPoint()

        // The call fills in the four points. Its result is only logged below, and the points are
        // used either way.
        val result = LibHelper.imageGetCornerPoints(
            -1, point1, point2, point3, point4
        )

        // Each point is turned into content-area pixels with ImageManager's scale and offset, then
        // truncated to Int.
        point1.setValue(
            (point1.x * ImageManager.scaleX + ImageManager.offsetX).toInt(),
            (point1.y * ImageManager.scaleY + ImageManager.offsetY).toInt()
        )
        point2.setValue(
            (point2.x * ImageManager.scaleX + ImageManager.offsetX).toInt(),
            (point2.y * ImageManager.scaleY + ImageManager.offsetY).toInt()
        )
        point3.setValue(
            (point3.x * ImageManager.scaleX + ImageManager.offsetX).toInt(),
            (point3.y * ImageManager.scaleY + ImageManager.offsetY).toInt()
        )
        point4.setValue(
            (point4.x * ImageManager.scaleX + ImageManager.offsetX).toInt(),
            (point4.y * ImageManager.scaleY + ImageManager.offsetY).toInt()
        )

        if (!result) Logger.error("CroppingImageView imageGetCornerPointsScaledForCroppingImageView returned false")

        // Adding the padding puts the corners in the same view coordinates as touch events.
        corners.add(PointF((paddingLeft + point1.x).toFloat(), (paddingTop + point1.y).toFloat()))
        corners.add(PointF((paddingLeft + point2.x).toFloat(), (paddingTop + point2.y).toFloat()))
        corners.add(PointF((paddingLeft + point3.x).toFloat(), (paddingTop + point3.y).toFloat()))
        corners.add(PointF((paddingLeft + point4.x).toFloat(), (paddingTop + point4.y).toFloat()))

        // Points that ensureDefaultCorners treats as unset are swapped for the image bounds before
        // the midpoints are built.
        ensureDefaultCorners()
        updateEdgePoints()
    }

    /**
     * Handles and lines are guarded by list size, but the path reads corners 0 to 3 directly, so
     * this needs four corners. A null canvas draws nothing but still rebuilds cropPath.
     */
    fun drawCropOverlay(canvas: Canvas?) {
        //Ecken malen
        for (i in 0..3) {
            // j wraps to 0 for the last corner, so the fourth line runs from top-left back to
            // top-right.
            val j = if (i < 3) i + 1 else 0
            if (corners.size > i) {
                canvas?.let {
                    it.drawCircle(corners[i].x, corners[i].y, touchRadius.toFloat(), circlePaint)
                }
            }
            if (edgePoints.size > i) {
                canvas?.let {
                    it.drawCircle(edgePoints[i].x, edgePoints[i].y, touchRadius.toFloat(), circlePaint)
                }
            }
            if (corners.size > j) {
                // Linie zwischen Ecken
                canvas?.let {
                    it.drawLine(corners[i].x, corners[i].y, corners[j].x, corners[j].y, circlePaint)
                }
            }
        }
        //Cropping Fläche
        cropPath.reset()
        cropPath.moveTo(corners[0].x, corners[0].y)
        cropPath.lineTo(corners[1].x, corners[1].y)
        cropPath.lineTo(corners[2].x, corners[2].y)
        cropPath.lineTo(corners[3].x, corners[3].y)
        cropPath.close()
        // cropping area tint
        canvas?.drawPath(cropPath, fillPaint)
    }

    fun drawMagnifier(canvas: Canvas?) {
        shaderMatrix.reset()

        // When touchX is below half the image width and touchY below half its height, the lens
        // goes to maxMagX on the right; otherwise it goes to minMagX on the left.
        magCenterX = if ((touchX < ((right - left) / 2)) && (touchY < ((bottom - top) / 2)))
            maxMagX
        else minMagX

        if (touchX <= left) touchX = left
        if (touchX >= right) touchX = right
        if (touchY <= top) touchY = top
        if (touchY >= bottom) touchY = bottom

        // The focus is the dragged edge's midpoint or the touch point. Subtracting padding and
        // half the overflow, then dividing by scale, turns it into bitmap pixels. Example: touchX
        // 500, paddingLeft 0, overflowX 250 and scale 0.5 give bitmap x 750.
        if (nearEdge) {
            shaderOffsetX = -((closestEdge.x - (overflowX / 2) - paddingLeft) / scale - magCenterX / 2).toFloat()
            shaderOffsetY = -((closestEdge.y - (overflowY / 2) - paddingTop) / scale - magCenterY / 2).toFloat()
        } else {
            shaderOffsetX = -((touchX - (overflowX / 2) - paddingLeft) / scale - magCenterX / 2).toFloat()
            shaderOffsetY = -((touchY - (overflowY / 2) - paddingTop) / scale - magCenterY / 2).toFloat()
        }

        // The matrix maps bitmap x to 2 · (x + shaderOffsetX), which puts the focus at magCenterX.
        // Example: with focus 750 and magCenterX 200 the offset is −650, and 2 · (750 − 650) =
        // 200. The lens shows the bitmap at twice its pixel size.
        shaderMatrix.preTranslate(shaderOffsetX, shaderOffsetY)
        shaderMatrix.postScale(2f, 2f)

        // The shader is built from the current drawable, which must be a BitmapDrawable, and then
        // reused until setImageBitmap sets another bitmap.
        if (bitmapShader == null) {
            val bitmap = (drawable as BitmapDrawable).bitmap
            bitmapShader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            bitmapPaint.shader = bitmapShader
        }
        bitmapPaint.shader.setLocalMatrix(shaderMatrix)

        // mag circle
        canvas?.drawCircle(magCenterX, magCenterY.toFloat(), magRadius.toFloat(), bitmapPaint)
        // mag cross
        canvas?.drawLine(
            magCenterX - magRadius/2, magCenterY.toFloat(),
            magCenterX + magRadius/2, magCenterY.toFloat(), magLinePaint
        )
        canvas?.drawLine(
            magCenterX.toFloat(), (magCenterY - magRadius/2).toFloat(),
            magCenterX.toFloat(), magRadius/2 + magCenterY.toFloat(),
            magLinePaint
        )
    }

    /**
     * Exceptions are logged, and the corners keep any changes made before the failure.
     */
    fun moveNearestPoint() {
        try {
            if (corners.size < 4) {
                return
            }
            // A corner jumps straight to the clamped touch point.
            if (!nearEdge) {
                closestCorner = PointF(touchX, touchY)
                corners[cornerIndex] = closestCorner
            } else { //If close to edge
                // Deltas are taken from the edge's current midpoint, so each event shifts the edge
                // by the finger's movement since the last event. Example: with the right midpoint
                // at x 800 and the finger at 820, deltaX is 20. With level top and bottom edges,
                // both corners move 20 right and the midpoint becomes 820.
                val deltaY = touchY - closestEdge.y
                val deltaX = touchX - closestEdge.x

                // Each case moves the edge's two corners with computeOffset, each along its other
                // edge, then clamps them to the image bounds they can cross. An edgeIndex outside
                // 0..3 matches no case, so only the midpoints are refreshed.
                when (edgeIndex) {
                    0 -> {
                        //right
                        val difPA0 = computeOffset(
                            deltaX,
                            corners[0],
                            corners[3],
                            closestEdge,
                            true
                        )
                        corners[0] = PointF(corners[0].x + difPA0.x, corners[0].y + difPA0.y)
                        val difPA1 = computeOffset(
                            deltaX,
                            corners[1],
                            corners[2],
                            closestEdge,
                            true
                        )
                        corners[1] = PointF(corners[1].x + difPA1.x, corners[1].y + difPA1.y)

                        //Not all edges outside of image
                        if (corners[0].x > right) {
                            corners[0] = PointF(right, corners[0].y)
                        }
                        if (corners[1].x > right) {
                            corners[1] = PointF(right, corners[1].y)
                        }
                        if (corners[0].y < top) {
                            corners[0] = PointF(corners[0].x, top)
                        }
                        if (corners[1].y > bottom) {
                            corners[1] = PointF(corners[1].x, bottom)
                        }
                    }

                    1 -> {
                        //bottom
                        val difPA2 = computeOffset(
                        deltaY,
                        corners[2],
                        corners[3],
                        closestEdge,
                        false
                        )
                        corners[2] = PointF(corners[2].x + difPA2.x, corners[2].y + difPA2.y)
                        val difPA1 = computeOffset(
                            deltaY,
                            corners[1],
                            corners[0],
                            closestEdge,
                            false
                        )
                        corners[1] = PointF(corners[1].x + difPA1.x, corners[1].y + difPA1.y)

                        if (corners[1].x > right) {
                            corners[1] = PointF(right, corners[1].y)
                        }
                        if (corners[2].x < left) {
                            corners[2] = PointF(left, corners[2].y)
                        }
                        if (corners[1].y > bottom) {
                            corners[1] = PointF(corners[1].x, bottom)
                        }
                        if (corners[2].y > bottom) {
                            corners[2] = PointF(corners[2].x, bottom)
                        }
                    }

                    2 -> {
                        //left
                        val difPA3 = computeOffset(
                            deltaX,
                            corners[3],
                            corners[0],
                            closestEdge,
                            true
                        )
                        corners[3] = PointF(corners[3].x + difPA3.x, corners[3].y + difPA3.y)
                        val difPA2 = computeOffset(
                        deltaX,
                        corners[2],
                        corners[1],
                        closestEdge,
                        true
                        )
                        corners[2] = PointF(corners[2].x + difPA2.x, corners[2].y + difPA2.y)

                        if (corners[2].x < left) {
                            corners[2] = PointF(left, corners[2].y)
                        }
                        if (corners[3].x < left) {
                            corners[3] = PointF(left, corners[3].y)
                        }
                        if (corners[2].y > bottom) {
                            corners[2] = PointF(corners[2].x, bottom)
                        }
                        if (corners[3].y < top) {
                            corners[3] = PointF(corners[3].x, top)
                        }
                    }

                    3 -> {
                        //top
                        val difPA3 = computeOffset(
                            deltaY,
                            corners[3],
                            corners[2],
                            closestEdge,
                            false
                        )
                        corners[3] = PointF(corners[3].x + difPA3.x, corners[3].y + difPA3.y)
                        val difPA0 = computeOffset(
                            deltaY,
                            corners[0],
                            corners[1],
                            closestEdge,
                            false
                        )
                        corners[0] = PointF(corners[0].x + difPA0.x, corners[0].y + difPA0.y)

                        if (corners[0].x > right) {
                            corners[0] = PointF(right, corners[0].y)
                        }
                        if (corners[3].x < left) {
                            corners[3] = PointF(left, corners[3].y)
                        }
                        if (corners[0].y < top) {
                            corners[0] = PointF(corners[0].x, top)
                        }
                        if (corners[3].y < top) {
                            corners[3] = PointF(corners[3].x, top)
                        }
                    }
                }
            }
            // Rebuilds the midpoints after either kind of move.
            updateEdgePoints()
        } catch (e: Exception) {
            Logger.error("CroppingImageView findNearestPoint Exception: $e")
        }
    }
}
