/*
 * Tests the edit screen over three imported pages: flings move between pages and stop at the last
 * one with a toast, and the turn button swaps the page's width and height or is hidden when
 * rotation is off. The delete dialog removes this page or all pages, finish returns the pages with
 * RESULT_OK, back and up cancel, and a theme with literal colours sets the screen's colours. Every
 * test builds its own activity through start, and b.jpg is made with its own size arguments, so
 * page 2 shows landscape.
 */
package de.dalrerex.sdk.ui

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import androidx.core.view.children
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.shape.MaterialShapeDrawable
import de.dalrerex.sdk.Document
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EditScreenJobTest {

    /**
     * rotation goes to pageEditConfig.allowPageRotation, and theme is the style used for the
     * scanner screens.
     */
    private fun start(rotation: Boolean = true, theme: Int = R.style.DalrerexSDK_Theme_Default) = startScanner(DocumentScannerConfiguration().apply {
        source = Source.IMAGE
        sourceImages = listOf(pageJpeg("a.jpg"), pageJpeg("b.jpg", 800, 600, 480, 360), pageJpeg("c.jpg"))
        pageEditConfig.allowPageRotation = rotation
        this.theme = theme
    }).get()

    private val EditImageFragment.image get() = viewBinding!!.imageView

    /** A finger swipe across the image: down, moves, up within 60 ms. */
    private fun fling(view: View, fromX: Float, toX: Float) {
        val t = SystemClock.uptimeMillis()
        val y = view.height / 2f
        val steps = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)
        steps.forEachIndexed { i, action ->
            val ev = MotionEvent.obtain(t, t + i * 20L, action, fromX + (toX - fromX) * i / 3, y, 0)
            view.dispatchTouchEvent(ev)
            ev.recycle()
        }
        pumpFor(300)
    }

    /**
     * performIdentifierAction returns false when no item handled the id, so a missing or disabled
     * item fails the test.
     */
    private fun ActivityDalrerex.menu(id: Int) =
        assertTrue(findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0))

    @Test
    fun flingsBrowseThePagesAndTheLastPageSaysSo() {
        val edit = start().awaitEditScreen()
        val image = edit.image
        val w = image.width.toFloat()
        // The page index counts from 1.
        assertEquals(1, LibHelper.imageNAktPage())

        // A right-to-left fling moves forward one page.
        fling(image, w * 0.8f, w * 0.2f)
        pumpUntil("page 2") { image.mPageNumberTextView.text == "2 / 3" }
        assertEquals(2, LibHelper.imageNAktPage())
        pumpUntil("landscape page shown") { image.mImageView.sWidth > image.mImageView.sHeight }

        fling(image, w * 0.8f, w * 0.2f)
        pumpUntil("page 3") { image.mPageNumberTextView.text == "3 / 3" }
        // This fling starts on the last page: a toast appears and both the index and the label
        // stay at 3.
        fling(image, w * 0.8f, w * 0.2f)
        assertEquals("This is the last page.", ShadowToast.getTextOfLatestToast())
        assertEquals(3, LibHelper.imageNAktPage())
        assertEquals("3 / 3", image.mPageNumberTextView.text)

        // A left-to-right fling goes back a page.
        fling(image, w * 0.2f, w * 0.8f)
        pumpUntil("back to page 2") { image.mPageNumberTextView.text == "2 / 3" }
    }

    @Test
    fun rotateTurnsThePageAQuarterAndCanBeLeftOutOfTheBar() {
        val edit = start().awaitEditScreen()
        val (w, h) = LibHelper.getSizeAktImage()
        edit.viewBinding!!.fourthButton.performClick()
        // The turn has finished when the two sides have swapped.
        pumpUntil("rotated") { LibHelper.getSizeAktImage().let { it[0] == h && it[1] == w } }
        pumpUntil("rotated page shown") { edit.image.mImageView.sWidth > edit.image.mImageView.sHeight }

        val noRotation = start(rotation = false)
        val bar = noRotation.awaitEditScreen().viewBinding!!
        // With rotation off, the turn button is hidden rather than disabled.
        assertEquals(View.GONE, bar.fourthButton.visibility)
        bar.secondButton.performClick() // the rest of the bar still works: filter
        pumpUntil("filter screen") { noRotation.screen() is FilterFragment }
    }

    @Test
    fun deleteAsksThisPageOrAllPages() {
        val activity = start()
        val edit = activity.awaitEditScreen()

        activity.menu(R.id.action_delete)
        // List item 0 deletes only this page, so two pages are left and the screen stays open.
        awaitDialog("delete dialog").listView.let { it.performItemClick(it.getChildAt(0), 0, 0) }
        pumpUntil("one page deleted") { Document.pageCount() == 2 }
        pumpUntil("page number") { edit.image.mPageNumberTextView.text == "1 / 2" }
        assertFalse(activity.isFinishing)

        activity.menu(R.id.action_delete)
        // List item 1 deletes all pages, which closes the scanner cancelled with no pages.
        awaitDialog("delete dialog").listView.let { it.performItemClick(it.getChildAt(1), 1, 1) }
        pumpUntil("closed") { activity.isFinishing }
        assertEquals(0, Document.pageCount())
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun finishKeepsThePagesAndUpOrBackCancels() {
        val finished = start()
        finished.awaitEditScreen()
        // Finish keeps all three pages and returns RESULT_OK.
        finished.menu(R.id.action_finish)
        assertTrue(finished.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(finished).resultCode)
        assertEquals(3, Document.pageCount())

        val backed = start()
        backed.awaitEditScreen()
        backed.onBackPressedDispatcher.onBackPressed()
        assertTrue(backed.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(backed).resultCode)

        val upped = start()
        upped.awaitEditScreen()
        // The toolbar's first ImageButton child is clicked as the up button.
        upped.findViewById<MaterialToolbar>(R.id.toolbar).children.first { it is ImageButton }.performClick()
        assertTrue(upped.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(upped).resultCode)
    }

    @Test
    fun aThemeWithLiteralColoursColoursTheScreen() {
        val edit = start(theme = R.style.Test_LiteralColours).awaitEditScreen()
        // The container's fill and the progress indicator's first colour must equal the literal
        // values set in the test theme.
        assertEquals(0xFF654321.toInt(), (edit.viewBinding!!.container.background as MaterialShapeDrawable).fillColor!!.defaultColor)
        assertEquals(0xFF123456.toInt(), edit.image.mProgressIndicator.indicatorColor[0])
    }
}
