/*
 * Holds the shared state that links native page detection and cutting to the camera preview and
 * the on-screen view, with all fields living in one singleton. Each preview frame flows through
 * loadAndCalcClipingColor into aktRaute, then addRaute pushes it into a five-slot window and
 * decides whether to keep drawing or to trigger capture. For a loaded page, updatePageSize, then
 * calcScaleToView and getAktImagePage set the sizes and scales that getScreenPoint and cutByPoints
 * use to convert between page, image and view coordinates. cutFromRautes and recalcCliping feed
 * the corner quad back to the native cut.
 */
package de.dalrerex.sdk.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PointF
import android.os.Build
import android.util.Size
import androidx.annotation.Keep
import CyvaBex.coroutines.ErrorLogs
import CyvaBex.coroutines.PointQuad
import java.nio.ByteBuffer
import kotlin.math.abs

object ImageManager
{
    // offsetX/offsetY and scaleX/scaleY are set by calcScaleToView; getScreenPoint applies them
    // and cutByPoints inverts them.
    var offsetY : Int = 0
    var offsetX : Int = 0
    // Set only by setPreviewAndScreenSize and used by getPreviewPoint.
    var previewScaleX  = 1.0f
    var previewScaleY  = 1.0f
    var scaleX : Float = 1.0f
    var scaleY : Float = 1.0f
    // Factors from bitmap size to the original page size, written by getAktImagePage and reset to
    // 1 by setImageSize; calcScaleToView multiplies them into scaleX/scaleY.
    var baseScaleX: Float = 1.0f
    var baseScaleY: Float = 1.0f
    // Image pixels per page unit, computed against the pageSize current at the time of
    // setImageSize and passed to CornerStabilizer in cutFromRautes.
    var imageScaleX: Float = 1.0f
    var imageScaleY: Float = 1.0f

    var aktRaute = PointQuad()
    var cutRaute = PointQuad()
    val rauteOptimizer = CornerStabilizer()
    var captureStatus = CaptureStatus.UNGUELTIG
    var clipingCalcStatus = ClipingCalcStatus.WAITING
    var rectangleStatus = RectangleStatus.RESET
    // Either 312x416 or 416x312, chosen by updatePageSize from the image orientation.
    var pageSize = Size(312, 416)
    var previewSize = Size(0, 0)
    var screenSize = Size(0, 0)
    var imageSize = Size(0, 0)
    var filter = EnFilter.ILLUSTRATION.ordinal
    // Used by getAktImagePage only when it is called with nMaxScreenWidth 0.
    var maxWidth = 0
    var maxHeight = 0
    // Kept between calls so the next decode can reuse its memory.
    var pageBitmap: Bitmap? = null

    // Locks on the ImageManager object, so two calls cannot interleave the reset and the native
    // fill of cutRaute.
    @Synchronized
    fun recalcCliping()
    {
        // Must run first so the page and image sizes match the current native image before its
        // corners are computed; the Boolean from imageCalcCliping is ignored.
        updatePageSize()
        cutRaute.reset()
        LibHelper.imageCalcCliping(
            cutRaute.points[0],
            cutRaute.points[1],
            cutRaute.points[2],
            cutRaute.points[3],
        )
    }


    fun updatePageSize()
    {
        val sizeAktImage = LibHelper.getSizeAktImage()
        val imgSize = Size( sizeAktImage[0], sizeAktImage[1] )
        // A square image takes the portrait size, because only a strictly wider image selects
        // 416x312.
        pageSize = if(imgSize.width > imgSize.height) Size(416, 312)  else  Size(312, 416)
        // Runs after pageSize is set, because setImageSize divides by it; e.g. 1248x1664 gives
        // imageScaleX = imageScaleY = 4.0.
        setImageSize(imgSize.width, imgSize.height)
    }

    fun addRaute()
    {
        try
        {
            captureStatus = computeCaptureStatus()
        }
        catch (e: Exception)
        {
            ErrorLogs.logError(e, StringBuilder("AufnahmeAktPara.AufnahmeStatus addRaute() Exception: "), Logger)
            // Any failure while judging the window falls back to ZEICHNEN, so the preview keeps
            // drawing and never triggers.
            captureStatus = CaptureStatus.ZEICHNEN
        }
    }

    private fun computeCaptureStatus() : CaptureStatus
    {
        val rectangleStabilizer = rauteOptimizer
        val newRectangle = aktRaute

        // The first five calls only fill the window and return ZEICHNEN without judging it.
        if (rectangleStabilizer.nextIndex < 5)
        {
            rectangleStabilizer.elements[rectangleStabilizer.nextIndex] = PointQuad(newRectangle)
            rectangleStabilizer.nextIndex++
        }
        else
        {
            // Shifts the window so elements[4] always holds the newest quad and elements[0] the
            // oldest.
            rectangleStabilizer.elements[0] = rectangleStabilizer.elements[1]
            rectangleStabilizer.elements[1] = rectangleStabilizer.elements[2]
            rectangleStabilizer.elements[2] = rectangleStabilizer.elements[3]
            rectangleStabilizer.elements[3] = rectangleStabilizer.elements[4]
            rectangleStabilizer.elements[4] = PointQuad(newRectangle)

            // If any of the five quads is degenerate, nothing is judged and rectangleStatus keeps
            // its previous value, including PASST.
            var blnFehler = rectangleStabilizer.elements.any { it.isDegenerate() }

            if (!blnFehler)
            {
                // corners moving more than 15 pixels between the oldest and newest frame mean the camera shakes
                for (i in 0 until 4)
                {
                    // Only the oldest and newest frames are compared. Example: x 100 against 116
                    // gives 16, which counts as shaking.
                    val dX: Int = abs(rectangleStabilizer.elements[0].points[i].x - rectangleStabilizer.elements[4].points[i].x)
                    val dY: Int = abs(rectangleStabilizer.elements[0].points[i].y - rectangleStabilizer.elements[4].points[i].y)
                    if (dX > 15 || dY > 15)
                    {
                        blnFehler = true
                        break
                    }
                }
                if (blnFehler)
                {
                    // WACKELT here means the next steady window only reaches PASST again and
                    // cannot trigger at once.
                    rectangleStatus = RectangleStatus.WACKELT
                }
                else
                {
                    // A trigger needs two steady windows in a row: the first sets PASST and still
                    // returns ZEICHNEN, the second returns AUSLOESEN if automatic triggering is
                    // enabled in DeviceConfig. With it off, steady frames keep returning ZEICHNEN.
                    if (rectangleStatus == RectangleStatus.PASST)
                    {
                        if (DeviceConfig.bAutomatischAusloesen)
                            return CaptureStatus.AUSLOESEN
                    }
                    else
                    {
                        rectangleStatus = RectangleStatus.PASST
                    }
                }
            }
        }
        return CaptureStatus.ZEICHNEN
    }

    fun  getPreviewPoint(nIndex: Int) : Point
    {
        // Truncates toward zero after scaling; e.g. x 100 with previewScaleX 2.25 gives 225.
        return Point((aktRaute.points[nIndex].x * previewScaleX).toInt(),
            (aktRaute.points[nIndex].y * previewScaleY).toInt() )
    }

    fun  getScreenPoint(nIndex: Int) :PointF     //Polygon an Pixelgröße des imageViews anpassen
    {
        // The page-to-image step uses Int arithmetic and truncates before the view scale applies.
        // Example: x 100, image width 1248, page width 312 gives 400; with scaleX 0.5 and offsetX
        // 20 that is 220.
        val ptX = offsetX + scaleX * (imageSize.width * aktRaute.points[nIndex].x / pageSize.width)
        val ptY = offsetY + scaleY * (imageSize.height * aktRaute.points[nIndex].y / pageSize.height)
        return PointF(ptX, ptY)
    }

    fun setPreviewAndScreenSize(calcClipingImageSize: Size, previewSize: Size, screenSize: Size)
    {
        this.previewSize = previewSize
        this.screenSize = screenSize
        // Both sides read the previewSize just assigned, so this is its height/width ratio.
        val nRatChipH = previewSize.height.toFloat() / this.previewSize.width.toFloat()
        // Example: screen width 1080, preview 1920x1080, clip image 640x480 gives ratio 0.5625,
        // previewScaleY 1080/0.5625/640 = 3.0 and previewScaleX 1080/480 = 2.25.
        previewScaleY = this.screenSize.width.toFloat() / nRatChipH / calcClipingImageSize.width
        previewScaleX = this.screenSize.width.toFloat() / calcClipingImageSize.height
    }

    fun setImageSize(widthInPixel: Int, heightInPixel: Int)
    {
        // Resets the base factors so a new image does not inherit the previous bitmap's scaling.
        baseScaleX = 1.0f
        baseScaleY = 1.0f
        imageSize = Size(widthInPixel, heightInPixel)
        imageScaleX = imageSize.width.toFloat() / pageSize.width.toFloat()
        imageScaleY = imageSize.height.toFloat() / pageSize.height.toFloat()
    }

    fun calcScaleToView(maxWidth: Int, maxHeight: Int)
    {
        offsetY = 0
        offsetX = 0

        // With no image size, the offsets are zero but the old scaleX/scaleY stay unchanged.
        if (imageSize.width == 0 || imageSize.height == 0)
            return

        // do not zoom beyond the available area
        // --> Try to adjust to the maximum width
        val maxZoomX: Float = maxWidth.toFloat() / imageSize.width.toFloat()
        val zoomedImageHeight = (imageSize.height.toFloat() * maxZoomX).toInt()
        // Example: image 1000x800 in 500x600 gives zoom 0.5 and height 400, which fits, so offsetY
        // is 100 and both scales are 0.5.
        if (zoomedImageHeight <= maxHeight)
        {
            // Maximum width can be set
            offsetY = (maxHeight - zoomedImageHeight) / 2
            // scaleX comes from the truncated height, so it can differ slightly from scaleY.
            scaleX = zoomedImageHeight.toFloat() / imageSize.height.toFloat() * baseScaleX
            scaleY = maxWidth.toFloat() / imageSize.width.toFloat() * baseScaleY
        }
        else
        {
            // Example: image 1000x2000 in 500x600 gives height 1000, too tall; zoom 0.3 gives
            // width 300, both scales 0.3 and offsetX 100.
            val maxZoomY: Float = maxHeight.toFloat() / imageSize.height.toFloat()
            val zoomedImageWidth = (imageSize.width.toFloat() * maxZoomY).toInt()
            // Maximum height can be set
            scaleX = zoomedImageWidth.toFloat() / imageSize.width.toFloat() * baseScaleX
            scaleY = maxHeight.toFloat() / imageSize.height.toFloat() * baseScaleY
            if (zoomedImageWidth <= maxWidth)
                offsetX = (maxWidth - zoomedImageWidth) / 2
        }
    }


    //--------------------------------LibHelper start----------------------------------

    fun loadAndCalcClipingColor(buffer: ByteBuffer,dataLength: Int,aktRotate: Int): Boolean
    {
        val newRect = PointQuad()
        val ret = LibHelper.imageLoadAndCalcClipingColor(
            buffer,
            dataLength,
            aktRotate,
            newRect.points[0],
            newRect.points[1],
            newRect.points[2],
            newRect.points[3],
            true
        )
        // Relies on the CaptureStatus order: once the status reaches TAKE_PICTURE or later, new
        // detections no longer replace aktRaute, yet the native result is still returned.
        if (captureStatus.ordinal < CaptureStatus.TAKE_PICTURE.ordinal)
        {
            aktRaute = PointQuad(newRect)
        }
        return ret
    }

    fun loadOrgJPEGFile(data: ByteArray): Boolean
    {
        // The second argument is true only on devices that report no 64-bit ABI.
        return LibHelper.imageLoadOrgJPEGFile(data, Build.SUPPORTED_64_BIT_ABIS.isEmpty())
    }

    // Inverts the view mapping of calcScaleToView into image pixels; the list needs at least four
    // points, passed in index order. Example: x 220, offsetX 20, scaleX 0.5 gives 400.
    fun cutByPoints(points: List<PointF>): Boolean
    {
        val topLeftPoint = Point(
            ((points[0].x - offsetX) / scaleX).toInt(),
            ((points[0].y - offsetY) / scaleY).toInt()
        )
        val topRightPoint = Point(
            ((points[1].x - offsetX) / scaleX).toInt(),
            ((points[1].y - offsetY) / scaleY).toInt()
        )
        val bottomLeftPoint = Point(
            ((points[2].x - offsetX) / scaleX).toInt(),
            ((points[2].y - offsetY) / scaleY).toInt()
        )
        val bottomRightPoint = Point(
            ((points[3].x - offsetX) / scaleX).toInt(),
            ((points[3].y - offsetY) / scaleY).toInt()
        )
        return LibHelper.imageCut(
            topLeftPoint.x, topLeftPoint.y,
            topRightPoint.x, topRightPoint.y,
            bottomLeftPoint.x, bottomLeftPoint.y,
            bottomRightPoint.x, bottomRightPoint.y
        )
    }

    fun cutFromRautes(previewRauten: Array<PointQuad>): Boolean
    {
        // aktCutRaute starts as the same object as cutRaute, so the reset branch clears cutRaute
        // in place.
        var aktCutRaute = cutRaute

        // Takes the newest non-degenerate quad, searching from index 4 down to 0, and passes the
        // previous cut quad to CornerStabilizer. The array needs five entries, such as from
        // copyAndClearRautes.
        when {
            !previewRauten[4].isDegenerate() ->
                aktCutRaute = CornerStabilizer.stabilizedCorners(imageScaleX, imageScaleY, imageSize,previewRauten[4], aktCutRaute)
            !previewRauten[3].isDegenerate() ->
                aktCutRaute = CornerStabilizer.stabilizedCorners(imageScaleX, imageScaleY, imageSize,previewRauten[3], aktCutRaute)
            !previewRauten[2].isDegenerate() ->
                aktCutRaute = CornerStabilizer.stabilizedCorners(imageScaleX, imageScaleY, imageSize,previewRauten[2], aktCutRaute)
            !previewRauten[1].isDegenerate() ->
                aktCutRaute = CornerStabilizer.stabilizedCorners(imageScaleX, imageScaleY, imageSize,previewRauten[1], aktCutRaute)
            // If all five are degenerate, the cut runs with the reset corners.
            previewRauten[0].isDegenerate() ->
                aktCutRaute.reset()
            else -> aktCutRaute = CornerStabilizer.stabilizedCorners(imageScaleX, imageScaleY, imageSize, previewRauten[0], aktCutRaute)
        }
        cutRaute = aktCutRaute
        return LibHelper.imageCut(
            cutRaute.points[0].x,
            cutRaute.points[0].y,
            cutRaute.points[1].x,
            cutRaute.points[1].y,
            cutRaute.points[2].x,
            cutRaute.points[2].y,
            cutRaute.points[3].x,
            cutRaute.points[3].y
        )
    }

    /// <summary>
    /// holt aktuelle Bild, optional mit eingezeichnetem Seitenrand
    /// </summary>
    /// <param name="nDrawSidemarks">int != 0: Seitenrand einzeichnen</param>
    /// <param name="nMaxScreenWidth">int = 0 letzte maxSize wird benutzt</param>
    /// <returns>Bitmap?</returns>
    fun getAktImagePage(nDrawSidemarks: Int, nMaxScreenWidth: Int): Bitmap?
    {
        try
        {
            if (pageBitmap != null)
            {
                // A recycled bitmap is replaced by a fresh 1x1 one before it is offered to
                // BitmapFactory for reuse.
                if (pageBitmap!!.isRecycled)
                    pageBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            }
            // With nMaxScreenWidth nonzero, the same value bounds both width and height.
            val maxWidth = if (nMaxScreenWidth == 0) maxWidth else nMaxScreenWidth
            val maxHeight = if (nMaxScreenWidth == 0) maxHeight else nMaxScreenWidth
            // The native result is read as an array: JPEG bytes at 0, original page width at 1 and
            // height at 2.
            val retImage = LibHelper.imageAktImageJPG(maxWidth, maxHeight) as Array<Any>
            val retJpegImage = retImage[0] as ByteArray
            val options = BitmapFactory.Options()
            options.inBitmap = pageBitmap
            // Canvas drawing needs a mutable bitmap, so mutability is requested only when side
            // marks are drawn.
            options.inMutable = nDrawSidemarks != 0
            try
            {
                pageBitmap =
                    BitmapFactory.decodeByteArray(retJpegImage, 0, retJpegImage.size, options)
            }
            catch (e: IllegalArgumentException)
            {
                // BitmapFactory throws IllegalArgumentException when inBitmap cannot be reused, so
                // the old bitmap is recycled and the decode repeats without reuse.
                try
                {
                    pageBitmap?.recycle()

                    options.inBitmap = null
                    pageBitmap =
                        BitmapFactory.decodeByteArray(retJpegImage, 0, retJpegImage.size, options)
                }
                catch (e1: Exception)
                {
                    Logger.error("ImageManager aktImagePage decodeByteArray failed within IllegalArgumentException: $e1")
                }
            }

            if (pageBitmap == null)
            {
                Logger.error("ImageManager aktImagePage pageBMP is null")
                return null
            }
            if (nDrawSidemarks != 0)
            {
                val canvas = Canvas(pageBitmap!!)
                val paint = Paint()
                paint.style = Paint.Style.STROKE
                paint.isAntiAlias = true
                paint.color = Color.BLACK
                paint.strokeWidth = 2f
                // The last pixel row and column are size-1; e.g. a 600x800 bitmap gets its border
                // on x 0 and 599 and on y 0 and 799.
                val bmpHeight = pageBitmap!!.height - 1
                val bmpWidth = pageBitmap!!.width - 1
                canvas.drawLine(
                    0f,
                    0f,
                    0f,
                    bmpHeight.toFloat(),
                    paint
                ) //linke Seite
                canvas.drawLine(
                    0f,
                    bmpHeight.toFloat(),
                    bmpWidth.toFloat(),
                    bmpHeight.toFloat(),
                    paint
                ) //untere Seite
                canvas.drawLine(
                    bmpWidth.toFloat(),
                    bmpHeight.toFloat(),
                    bmpWidth.toFloat(),
                    0f,
                    paint
                ) //rechte Seite
                canvas.drawLine(bmpWidth.toFloat(), 0f, 0f, 0f, paint) //obere Seite
            }
            //Originalgröße der Seite
            val orgImagePageWidthInPixel = retImage[1] as Int
            val orgImagePageHeightInPixel = retImage[2] as Int

            val widthInPixel = pageBitmap!!.width
            val heightInPixel = pageBitmap!!.height
            baseScaleX = 1.0f
            baseScaleY = 1.0f
            // imageSize becomes the decoded bitmap size, which calcScaleToView and getScreenPoint
            // use next.
            imageSize = Size(widthInPixel, heightInPixel)

            // Scaling
            if (orgImagePageWidthInPixel != 0 && orgImagePageHeightInPixel != 0)
            {
                baseScaleX =
                    pageBitmap!!.width.toFloat() / orgImagePageWidthInPixel.toFloat()
                baseScaleY =
                    pageBitmap!!.height.toFloat() / orgImagePageHeightInPixel.toFloat()
            }
            return pageBitmap
        }
        catch (e1: Exception)
        {
            Logger.error("ImageManager aktImagePage exception: $e1")
            // Any failure, including a wrong type in the native result array, returns null.
            return null
        }
    }

    // Copies are taken before the reset, so the caller gets the window contents. The next five
    // addRaute calls then refill the window before it is judged again. Failures while clearing
    // are only logged.
    fun copyAndClearRautes(): Array<PointQuad>
    {
        val retRautes = Array(5) { PointQuad(rauteOptimizer.elements[it]) }

        try
        {
            for (i in 0 until rauteOptimizer.elements.size)
            {
                rauteOptimizer.elements[i].reset()
                rauteOptimizer.elements[i].points[0] = ImageDetectionPoint()
            }
            // The next addRaute call writes slot 0 again.
            rauteOptimizer.nextIndex = 0
        }
        catch (e: Exception)
        {
            ErrorLogs.logError(e, StringBuilder("CutRauteOptimizer clear failed Exception: "), Logger)
        }
        return retRautes
    }

    // loadAndCalcClipingColor compares ordinals, so reordering these entries changes when
    // detection freezes.
    @Keep
    enum class CaptureStatus { UNGUELTIG, ZEICHNEN, ZU_KLEIN, PERSPEKTIVE, NAECHSTER_LOEST_AUS, AUSLOESEN, TAKE_PICTURE, PICTURE_STORED }

    @Keep
    enum class ClipingCalcStatus { WAITING, RUNNING, READY, ABORT }

    @Keep
    enum class RectangleStatus { RESET, ZU_KLEIN, PERSPEKTIVE, PASST, WACKELT, ZU_DICHT }

    @Keep
    enum class EnFilter { AUTO,GRAY,SW,ORIGINAL,TEXT,AUTO2,PDF_PAGE,TXT_PAGE,ILLUSTRATION}
}
