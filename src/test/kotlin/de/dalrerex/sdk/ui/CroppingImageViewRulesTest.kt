package de.dalrerex.sdk.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CroppingImageViewRulesTest {
    private lateinit var view: CroppingImageView

    /**
     * The crop screen's view over a 600x800 photo whose 360x480 page was cut: 10/20 px padding
     * around a 300x500 frame, so the image shows at scale 0.5 from (10, 70) to (310, 470).
     */
    @Before fun cropView() {
        val activity = startScanner(DocumentScannerConfiguration().apply { source = Source.GALLERY }).get()
        assertTrue(ImageManager.loadOrgJPEGFile(pageJpeg("p.jpg").readBytes()))
        assertTrue(LibHelper.imageCut(130, 170, 490, 170, 490, 650, 130, 650))
        LibHelper.imageStoreAktToOrgCut() // as CropPageLoader
        LibHelper.imageLoadOrg()
        view = CroppingImageView(activity).apply { setPadding(10, 20, 10, 20) }
        assertTrue(view.requestImage())
        view.layout(0, 0, 320, 540)
        view.draw(Canvas(Bitmap.createBitmap(320, 540, Bitmap.Config.ARGB_8888))) // the first draw places the corners
    }

    private fun touch(action: Int, x: Float, y: Float) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    @Test fun theCutPageIsShownAndACornerDragStaysOnTheImage() {
        assertEquals(listOf(PointF(255f, 155f), PointF(255f, 395f), PointF(75f, 395f), PointF(75f, 155f)), view.corners)
        touch(MotionEvent.ACTION_DOWN, 78f, 158f) // near the top-left corner
        touch(MotionEvent.ACTION_MOVE, -40f, 0f)
        touch(MotionEvent.ACTION_UP, -40f, 0f)
        assertEquals(PointF(10f, 70f), view.corners[3])
        assertEquals(PointF(75f, 395f), view.corners[2])
    }

    @Test fun aSideDragMovesBothItsCorners() {
        touch(MotionEvent.ACTION_DOWN, 165f, 395f) // the bottom side's middle
        touch(MotionEvent.ACTION_MOVE, 165f, 420f)
        assertEquals(listOf(PointF(255f, 155f), PointF(255f, 420f), PointF(75f, 420f), PointF(75f, 155f)), view.corners)
    }

    @Test fun undetectedCornersCoverTheWholeImageAndCutWithoutPadding() {
        ImageManager.aktRaute.reset() // "detect again" found nothing
        view.resetCornersWithPadding()
        assertEquals(listOf(PointF(310f, 70f), PointF(310f, 470f), PointF(10f, 470f), PointF(10f, 70f)), view.corners)
        assertTrue(ImageManager.cutByPoints(view.getPointsWithNoPadding())) // as finish does
        assertEquals(listOf(600, 800), LibHelper.getSizeAktImage().toList())
    }
}
