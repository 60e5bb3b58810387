/*
 * Drives the crop screen end to end: an imported page is turned a quarter, the crop screen is
 * opened, and the four handles are checked against pixel positions in the 600x800 original.
 * Expected positions come from onView, which maps original pixels through the view's image matrix
 * and padding, and each handle may be up to 4 view pixels off. The tests cover the full-rect and
 * load-crop menu items, a corner drag, the size of the cut page after finish, that back leaves the
 * size unchanged, and that leaving during a blocked save throws nothing. openCropScreen has to run
 * first, because it sets activity and view for every other helper.
 */
package de.dalrerex.sdk.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PointF
import android.os.SystemClock
import android.view.MotionEvent
import android.view.Window
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.math.hypot

@RunWith(RobolectricTestRunner::class)
class CropScreenJobTest {

    /**
     * Set by openCropScreen; the helpers read it, so calling them earlier throws an
     * uninitialized-property error.
     */
    private lateinit var activity: ActivityDalrerex
    private lateinit var view: CroppingImageView

    /** An imported gray page (the 360x480 sheet of the 600x800 photo), turned a quarter, then the crop screen. */
    private fun openCropScreen(): List<Int> {
        activity = startScanner(DocumentScannerConfiguration().apply {
            source = Source.IMAGE
            sourceImages = listOf(pageJpeg("a.jpg"))
            defaultScanFilter = ScanFilter.GRAY
        }).get()
        val edit = activity.awaitEditScreen()
        // The fourth button turns the page, so the 360x480 page becomes wider than it is tall; the
        // wait ends only when that is true.
        edit.viewBinding!!.fourthButton.performClick()
        pumpUntil("turned") { ImageManager.pageBitmap!!.let { it.width > it.height } }
        // Taken after the turn but before any cropping, so the back test can compare the size
        // against it.
        val size = LibHelper.getSizeAktImage().toList()
        edit.viewBinding!!.firstButton.performClick()
        // Each check draws a frame first, because the view places its corners when it is drawn.
        pumpUntil("handles") { drawWindow(); (activity.screen() as? PageCroppingFragment)?.getBinding()?.image?.corners?.size == 4 }
        view = (activity.screen() as PageCroppingFragment).getBinding()!!.image
        return size
    }

    /** Robolectric lays windows out but draws nothing: draw a frame as the screen would. */
    private fun drawWindow() = activity.window.decorView.let {
        // Bitmap.createBitmap throws on a zero width or height, so the decor view must already be
        // laid out.
        it.draw(Canvas(Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888)))
    }

    /** Where a pixel of the original lies in the view. */
    private fun onView(x: Float, y: Float) = floatArrayOf(x, y).also { view.imageMatrix.mapPoints(it) }
        .let { PointF(it[0] + view.paddingLeft, it[1] + view.paddingTop) }

    /**
     * Takes eight numbers, read as four x,y pairs in the view's corner order.
     */
    private fun assertHandles(vararg original: Float) {
        for (i in 0..3) {
            val expected = onView(original[2 * i], original[2 * i + 1])
            assertEquals("x of handle $i", expected.x, view.corners[i].x, 4f)
            assertEquals("y of handle $i", expected.y, view.corners[i].y, 4f)
        }
    }

    private fun menu(id: Int) {
        // The item is looked up in the options menu that Robolectric keeps for the activity, then
        // 200 ms are pumped so the action can finish.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(activity).optionsMenu.findItem(id))
        pumpFor(200)
    }

    private fun touch(action: Int, p: PointF) {
        // Both coordinates are view coordinates, and the meta state is 0; the frame drawn after
        // each event brings the view's state up to date.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, p.x, p.y, 0))
        drawWindow()
    }

    /**
     * A centre pixel whose red and blue differ by at most 3 means the gray filter is still on the
     * page.
     */
    private fun assertGray() = ImageManager.pageBitmap!!.let { it.getPixel(it.width / 2, it.height / 2) }
        .let { assertEquals(Color.red(it).toDouble(), Color.blue(it).toDouble(), 3.0) }

    @Test
    fun movedCornersCutThePage() {
        openCropScreen()
        assertEquals(listOf(600, 800), view.drawable.let { listOf(it.intrinsicWidth, it.intrinsicHeight) }) // the whole original
        // the page's corners, in the view's order: top-right, bottom-right, bottom-left, top-left
        val page = floatArrayOf(490f, 170f, 490f, 650f, 130f, 650f, 130f, 170f)
        assertHandles(*page)
        // Full rect moves the handles to the corners of the whole original image.
        menu(R.id.action_full_rect)
        assertHandles(600f, 0f, 600f, 800f, 0f, 800f, 0f, 0f)
        // Load crop puts them back on the detected page.
        menu(R.id.action_load_crop)
        assertHandles(*page)

        // drag the top-left handle 100 original pixels right and down
        val to = onView(230f, 270f)
        // The down event lands on handle 3, the top-left one, so that handle follows the move.
        touch(MotionEvent.ACTION_DOWN, view.corners[3])
        touch(MotionEvent.ACTION_MOVE, to)
        touch(MotionEvent.ACTION_UP, to)
        assertHandles(490f, 170f, 490f, 650f, 130f, 650f, 230f, 270f)
        menu(R.id.action_finish)
        pumpUntil("back to editing") { activity.screen() is EditImageFragment }
        activity.awaitEditScreen()

        // width: mean of top and bottom edge; height: mean of left and right edge; then turned
        val width = (hypot(260.0, 100.0) + 360) / 2
        val height = (hypot(100.0, 380.0) + 480) / 2
        val size = LibHelper.getSizeAktImage()
        // The page was turned before cropping, so its first dimension is the crop's height and the
        // second its width.
        assertEquals(height, size[0].toDouble(), 6.0)
        assertEquals(width, size[1].toDouble(), 6.0)
        assertGray()
    }

    @Test
    fun backLeavesThePageAsItWas() {
        val before = openCropScreen()
        // The drag gets no up event: back must drop a crop that was never finished.
        touch(MotionEvent.ACTION_DOWN, view.corners[3])
        touch(MotionEvent.ACTION_MOVE, onView(300f, 300f))
        activity.onBackPressedDispatcher.onBackPressed()
        activity.awaitEditScreen()
        assertEquals(before, LibHelper.getSizeAktImage().toList())
        assertGray()
    }

    @Test
    fun leavingWhileFinishSavesIsNoCrash() {
        openCropScreen()
        val crop = activity.screen() as PageCroppingFragment
        val crashes = crashesDuring {
            // While this monitor is held, the save started by finish cannot go on, so the crop
            // view is torn down before the save ends.
            synchronized(StandInEngine::class.java) { // the engine is busy: the save waits for it
                menu(R.id.action_finish)
                activity.onBackPressedDispatcher.onBackPressed()
                pumpUntil("crop view gone") { crop.view == null }
            }
            // The monitor is released here, the save completes after its view is gone, and the
            // extra 500 ms give any late callbacks time to run.
            activity.awaitEditScreen()
            pumpFor(500)
        }
        assertEquals(listOf<Throwable>(), crashes)
        assertTrue(activity.screen() is EditImageFragment)
    }
}
