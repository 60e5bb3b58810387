package de.dalrerex.sdk.ui

import CyvaBex.coroutines.PointQuad
import android.graphics.Point
import android.graphics.PointF
import android.util.Size
import de.dalrerex.sdk.ui.ImageManager.CaptureStatus.AUSLOESEN
import de.dalrerex.sdk.ui.ImageManager.CaptureStatus.ZEICHNEN
import de.dalrerex.sdk.ui.ImageManager.RectangleStatus.PASST
import de.dalrerex.sdk.ui.ImageManager.RectangleStatus.RESET
import de.dalrerex.sdk.ui.ImageManager.RectangleStatus.WACKELT
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Corners in page units as detection gives them (TL, TR, BR, BL): a w x h rectangle at (x, y). */
fun quad(x: Int, y: Int, w: Int = 200, h: Int = 300) = PointQuad().apply {
    points[0].setValue(x, y); points[1].setValue(x + w, y); points[2].setValue(x + w, y + h); points[3].setValue(x, y + h)
}

@RunWith(RobolectricTestRunner::class)
class ImageManagerRulesTest {
    // ImageManager is one object for every test in the JVM: start from an empty window
    @Before fun emptyWindow() {
        ImageManager.copyAndClearRautes()
        ImageManager.rectangleStatus = RESET
        DeviceConfig.bAutomatischAusloesen = true
    }

    /** One analysed preview frame, as ScanFragment.analyze hands it on. */
    private fun frame(q: PointQuad): Pair<ImageManager.CaptureStatus, ImageManager.RectangleStatus> {
        ImageManager.aktRaute = q
        ImageManager.addRaute()
        return ImageManager.captureStatus to ImageManager.rectangleStatus
    }

    /** The 600x800 photo of a 360x480 page as the current page, detected (312x416 page units). */
    private fun loadPage() {
        assertTrue(ImageManager.loadOrgJPEGFile(pageJpeg("p.jpg").readBytes()))
        ImageManager.recalcCliping()
    }

    private fun pageSize() = LibHelper.getSizeAktImage().toList()

    @Test fun aSteadyWindowFirstSetsPasstThenReleasesOnlyWhileAutomatic() {
        repeat(5) { assertEquals(ZEICHNEN to RESET, frame(quad(50, 40))) } // five frames only fill the window
        assertEquals(ZEICHNEN to PASST, frame(quad(50, 40)))
        DeviceConfig.bAutomatischAusloesen = false
        assertEquals(ZEICHNEN to PASST, frame(quad(50, 40)))
        DeviceConfig.bAutomatischAusloesen = true
        assertEquals(AUSLOESEN to PASST, frame(quad(50, 40)))
        assertEquals(ZEICHNEN to PASST, frame(PointQuad())) // a degenerate frame changes nothing
    }

    @Test fun cornersMovingMoreThan15PixelsShake() {
        repeat(5) { frame(quad(50, 40)) }
        assertEquals(PASST, frame(quad(65, 55)).second) // 15 px on both axes still holds
        assertEquals(WACKELT, frame(quad(50, 56)).second)
        assertEquals(PASST, frame(quad(50, 40)).second) // steady again: PASST, no release yet
        assertEquals(WACKELT, frame(quad(66, 40)).second)
    }

    @Test fun copyAndClearHandsOverTheWindowOldestFirst() {
        repeat(5) { frame(quad(50 + it, 40)) }
        assertEquals(listOf(50, 51, 52, 53, 54), ImageManager.copyAndClearRautes().map { it.points[0].x })
        assertEquals(RESET, frame(quad(60, 40)).second) // the window fills again before it judges
    }

    @Test fun cutFromRautesUsesTheNewestUsableFrameOrTheWholeImage() {
        loadPage()
        val rautes = arrayOf(quad(0, 0), quad(10, 10, 104, 104), quad(10, 10, 104, 104), quad(10, 10, 156, 208), PointQuad())
        assertTrue(ImageManager.cutFromRautes(rautes))
        assertEquals(listOf(300, 400), pageSize()) // rautes[3] in pixels, not the detected 360x480 page
        loadPage()
        ImageManager.cutFromRautes(Array(5) { PointQuad() })
        assertEquals(listOf(600, 800), pageSize())
    }

    @Test fun stabilizerKeepsOldCornersWithinTenPercentOfTheImage() {
        val size = Size(1000, 2000)
        val old = quad(10, 10)
        assertSame(old, CornerStabilizer.stabilizedCorners(10f, 10f, size, quad(20, 25), old)) // 100 of 1000, 150 of 2000
        val moved = quad(21, 10)
        assertSame(moved, CornerStabilizer.stabilizedCorners(10f, 10f, size, moved, quad(10, 10)))
        assertEquals(210, moved.points[0].x) // scaled to pixels
        val fresh = quad(1, 1, 1, 1) // within 10 % of the zeros, yet taken
        assertSame(fresh, CornerStabilizer.stabilizedCorners(10f, 10f, size, fresh, PointQuad()))
    }

    @Test fun pointQuadRules() {
        val q = PointQuad().apply { points[2].setValue(5, 5); points[3].setValue(5, 5) }
        assertTrue(q.isDegenerate()) // only points 0 and 1 count
        q.points[1].setValue(101, 3)
        assertFalse(q.isDegenerate())
        q.scale(0.5f, 0.5f)
        assertEquals(50 to 1, q.points[1].x to q.points[1].y)
        assertTrue(PointQuad(null).points.all { it.isEmpty() })
        assertTrue(ShadowLog.getLogsForTag("DalrerexSDK").any { it.msg.endsWith("CutRaute Other == null") })
    }

    @Test fun calcScaleToViewFitsByWidthOrByHeight() {
        val im = ImageManager
        im.setImageSize(1000, 2000)
        im.calcScaleToView(500, 1200)
        assertEquals(listOf(0, 100, 0.5f, 0.5f), listOf(im.offsetX, im.offsetY, im.scaleX, im.scaleY))
        im.calcScaleToView(900, 800)
        assertEquals(listOf(250, 0, 0.4f, 0.4f), listOf(im.offsetX, im.offsetY, im.scaleX, im.scaleY))
        im.setImageSize(0, 0)
        im.calcScaleToView(900, 800)
        assertEquals(listOf(0, 0, 0.4f, 0.4f), listOf(im.offsetX, im.offsetY, im.scaleX, im.scaleY))
    }

    @Test fun screenPointsCutBackToTheSamePixels() {
        loadPage()
        ImageManager.calcScaleToView(300, 500) // scale 0.5, 50 px from the top
        ImageManager.aktRaute = quad(52, 52, 208, 312) // pixels 100..500 x 100..700
        val points = (0..3).map { ImageManager.getScreenPoint(it) }
        assertEquals(PointF(250f, 400f), points[2])
        assertTrue(ImageManager.cutByPoints(points))
        assertEquals(listOf(400, 600), pageSize())
    }

    @Test fun previewPointsScaleToTheScreen() {
        ImageManager.setPreviewAndScreenSize(Size(400, 300), Size(1000, 500), Size(600, 900))
        ImageManager.aktRaute = quad(10, 10)
        assertEquals(Point(20, 30), ImageManager.getPreviewPoint(0)) // x * 600/300, y * 600/(500/1000)/400
    }
}
