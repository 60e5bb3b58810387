package de.dalrerex.sdk.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.dalrerex.sdk.Document
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// room below the grid's last row, so a drag past its middle does not scroll the grid
@Config(qualifiers = "h640dp")
@RunWith(RobolectricTestRunner::class)
class ReorderScreenJobTest {

    private val red = 0; private val green = 1; private val blue = 2

    /** Three pages in red, green and blue; the reorder screen opened from the edit screen. */
    private fun openGrid(deleteButtons: Boolean = false): Pair<ActivityDalrerex, RecyclerView> {
        val config = DocumentScannerConfiguration().apply {
            source = Source.IMAGE
            sourceImages = listOf(Color.RED, Color.GREEN, Color.BLUE).map { pageJpeg("$it.jpg", pageColor = it) }
            defaultScanFilter = ScanFilter.ORIGINAL
            pageEditConfig.pageArrangementShowDeleteButton = deleteButtons
        }
        val activity = startScanner(config).get()
        activity.awaitEditScreen().viewBinding!!.thirdButton.performClick()
        pumpUntil("grid") { ((activity.screen() as? ReorderPagesFragment)?.view as? ViewGroup)?.childCount == 1 }
        val grid = (activity.screen()!!.view as ViewGroup).getChildAt(0) as RecyclerView
        pumpUntil("tiles") { numbers(grid) == listOf("1 / 3", "2 / 3", "3 / 3") }
        assertEquals(listOf(red, green, blue), thumbnails(grid))
        return activity to grid
    }

    private fun tile(grid: RecyclerView, position: Int) = grid.findViewHolderForAdapterPosition(position)!!.itemView
    private fun numbers(grid: RecyclerView) = (0 until (grid.adapter?.itemCount ?: 0)).map {
        grid.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<TextView>(R.id.textViewPageNumber)?.text?.toString()
    }
    private fun thumbnails(grid: RecyclerView) =
        (0 until 3).map { colour((tile(grid, it).findViewById<ImageView>(R.id.imageView).drawable as BitmapDrawable).bitmap) }
    private fun enginePages() = (1..Document.pageCount()).map { LibHelper.getStampJPG(it).let { j -> colour(BitmapFactory.decodeByteArray(j, 0, j.size)) } }

    /** The strongest channel in the middle: red, green or blue. */
    private fun colour(b: Bitmap) = b.getPixel(b.width / 2, b.height / 2)
        .let { listOf(Color.red(it), Color.green(it), Color.blue(it)) }.let { it.indexOf(it.max()) }

    private fun touch(grid: RecyclerView, action: Int, x: Float, y: Float, down: Long) =
        MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0).also { grid.dispatchTouchEvent(it) }.recycle()

    @Test
    fun draggingTheFirstPageToTheEndMovesItThere() {
        val (_, grid) = openGrid()
        val first = tile(grid, 0)
        val last = tile(grid, 2)
        val x = first.left + first.width / 2f
        var y = first.top + first.height / 2f
        val down = SystemClock.uptimeMillis()
        // a long press picks the tile up, as ItemTouchHelper does on a device
        touch(grid, MotionEvent.ACTION_DOWN, x, y, down)
        pumpFor(ViewConfiguration.getLongPressTimeout() + 200L)
        assertEquals(0.5f, first.alpha)
        while (y < last.top + last.height * 0.75f) {
            y += 20
            touch(grid, MotionEvent.ACTION_MOVE, x, y, down)
            pumpFor(50)
        }
        touch(grid, MotionEvent.ACTION_UP, x, y, down)
        pumpUntil("dropped") { first.alpha == 1f && grid.getChildAdapterPosition(first) == 2 }

        assertEquals(listOf(green, blue, red), enginePages())
        pumpUntil("renumbered") { numbers(grid) == listOf("1 / 3", "2 / 3", "3 / 3") }
        assertEquals(listOf(green, blue, red), thumbnails(grid))
    }

    @Test
    fun tappingATileOpensThatPage() {
        val (activity, grid) = openGrid()
        tile(grid, 1).performClick()
        val edit = activity.awaitEditScreen()
        assertEquals(2, LibHelper.imageNAktPage())
        pumpUntil("page 2 shown") { edit.viewBinding!!.imageView.mPageNumberTextView.text == "2 / 3" }
    }

    @Test
    fun deletingEveryPageCancels() {
        val (activity, grid) = openGrid(deleteButtons = true)
        tile(grid, 1).findViewById<View>(R.id.deleteButton).performClick()
        pumpUntil("renumbered") { numbers(grid) == listOf("1 / 2", "2 / 2") }
        assertEquals(listOf(red, blue), enginePages())
        repeat(2) {
            tile(grid, 0).findViewById<View>(R.id.deleteButton).performClick()
            pumpFor(300)
        }
        assertEquals(0, Document.pageCount())
        pumpUntil("finish") { activity.isFinishing }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun leavingBeforeTheGridIsSetUpIsNoCrash() {
        val activity = startScanner(DocumentScannerConfiguration().apply {
            source = Source.IMAGE
            sourceImages = listOf(pageJpeg("a.jpg"))
        }).get()
        activity.awaitEditScreen().viewBinding!!.thirdButton.performClick()
        val crashes = crashesDuring {
            activity.supportFragmentManager.executePendingTransactions()
            val reorder = activity.screen() as ReorderPagesFragment
            assertNotNull(reorder.view)
            activity.onBackPressedDispatcher.onBackPressed()
            activity.supportFragmentManager.executePendingTransactions()
            assertNull(reorder.view)
            activity.awaitEditScreen()
        }
        assertEquals(listOf<Throwable>(), crashes)
    }
}
