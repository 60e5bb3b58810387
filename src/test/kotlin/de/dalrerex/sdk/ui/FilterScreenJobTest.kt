/*
 * Tests the filter screen: tapping a thumbnail filters only the current page, and the all-pages
 * checkbox applies the filter to every page on back behind a progress dialog. A page that fails
 * stops that run with an error, the progress closed and page 1 current again. A thumbnail that
 * arrives late must not replace the image of a row that was reused for another filter. The two
 * ShadowLibHelper subclasses are put in place with withEngine so that filtering fails on page 2 or
 * the original's preview waits. Gray means red and blue differ by less than 4 at the centre pixel.
 */
package de.dalrerex.sdk.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The engine as it fails: filtering page 2 throws. */
class FailingPage2Filter : ShadowLibHelper() {
    /**
     * Only page 2 throws; every other page is converted as usual.
     */
    override fun imageConvert(mode: Int): Boolean =
        if (imageNAktPage() == 2) throw IllegalStateException("page 2 failed") else super.imageConvert(mode)
}

/** The engine with a slow thumbnail of the original: it comes once released. */
class SlowOriginalPreview(private val release: CountDownLatch) : ShadowLibHelper() {
    override fun libGetFilterPreviewImage(filter: Int): String {
        // Blocks the calling thread until the latch is released, and only for the Original
        // preview; every other filter returns at once.
        if (filter == ImageManager.EnFilter.ORIGINAL.ordinal) release.await()
        return super.libGetFilterPreviewImage(filter)
    }
}

@RunWith(RobolectricTestRunner::class)
class FilterScreenJobTest {

    /**
     * Three pages with the original filter; the second button opens the filter screen, and the
     * wait ends once at least one thumbnail row is laid out.
     */
    private fun openFilterScreen(): Pair<ActivityDalrerex, FilterFragment> {
        val activity = startScanner(DocumentScannerConfiguration().apply {
            source = Source.IMAGE
            sourceImages = listOf(pageJpeg("a.jpg"), pageJpeg("b.jpg"), pageJpeg("c.jpg"))
            defaultScanFilter = ScanFilter.ORIGINAL
        }).get()
        activity.awaitEditScreen().viewBinding!!.secondButton.performClick()
        // Before the filter screen is shown the chain yields null, which counts as 0 rows.
        pumpUntil("thumbnails") { (activity.screen() as? FilterFragment)?.binding?.recyclerView?.childCount ?: 0 > 0 }
        return activity to activity.screen() as FilterFragment
    }

    /** The thumbnail, scrolled into view as a user would. */
    private fun RecyclerView.thumbnail(title: String): View {
        val position = (adapter as FilterThumbnailAdapter).filters.indexOfFirst { it.title == title }
        scrollToPosition(position)
        // Scrolling binds rows later, so this waits for a bound holder at that position.
        pumpUntil("thumbnail $title") { findViewHolderForAdapterPosition(position) != null }
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Exactly one laid-out row must be selected; single throws if none or several are.
     */
    private fun selectedTitle(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it) }
        .single { it.isSelected }.findViewById<TextView>(R.id.textView).text.toString()

    private fun centre(bitmap: Bitmap?) = bitmap?.getPixel(bitmap.width / 2, bitmap.height / 2)
    private fun isGray(pixel: Int?) = pixel != null && Math.abs(Color.red(pixel) - Color.blue(pixel)) < 4

    /** The centre of page n as the engine renders it. */
    private fun page(n: Int) = centre(LibHelper.getStampJPG(n).let { BitmapFactory.decodeByteArray(it, 0, it.size) })!!

    @Test
    fun pickingAFilterAppliesItToThePage() {
        val (activity, filter) = openFilterScreen()
        val list = filter.binding!!.recyclerView
        // Seven filters are offered.
        assertEquals(7, list.adapter!!.itemCount)
        pumpUntil("selection") { selectedTitle(list) == "Original" }

        val gray = list.thumbnail("Gray")
        // The click waits until the Gray thumbnail itself is gray.
        pumpUntil("gray preview") { isGray(centre((gray.findViewById<ImageView>(R.id.imageView).drawable as? BitmapDrawable)?.bitmap)) }
        gray.performClick()
        pumpUntil("gray page shown") { isGray(centre(ImageManager.pageBitmap)) }
        activity.onBackPressedDispatcher.onBackPressed()
        activity.awaitEditScreen()
        assertTrue(isGray(centre(ImageManager.pageBitmap)))
        assertTrue(isGray(page(1)))
        assertFalse(isGray(page(2))) // the other pages keep their colour
    }

    @Test
    fun allPagesTakeTheFilterOnBack() {
        val (activity, filter) = openFilterScreen()
        assertEquals(View.VISIBLE, filter.binding!!.frame.visibility)
        // The checkbox makes the chosen filter apply to all pages when the screen is left.
        filter.binding!!.checkBox.performClick()
        filter.binding!!.recyclerView.thumbnail("Black & white").performClick()
        // Blue above 250 at the centre tells black and white apart from the cream page.
        pumpUntil("page shown black and white") { centre(ImageManager.pageBitmap)!!.let { Color.blue(it) > 250 } }
        activity.onBackPressedDispatcher.onBackPressed()
        activity.awaitEditScreen()

        // The progress dialog was the last one created, and it is closed once the pages are done.
        val progress = ShadowDialog.getLatestDialog()
        assertEquals("Processing pages…", progress.findViewById<TextView>(R.id.loading_msg).text.toString())
        assertFalse(progress.isShowing)
        for (n in 1..3) assertTrue("page $n", page(n).let { Color.red(it) > 250 && Color.blue(it) > 250 }) // white, not cream or gray
    }

    @Test
    fun aPageThatFailsEndsAllPagesWithTheFirstPageBackAndTheProgressClosed() {
        val (activity, filter) = openFilterScreen()
        withEngine(FailingPage2Filter()) {
            filter.binding!!.checkBox.performClick()
            activity.onBackPressedDispatcher.onBackPressed()
            val error = awaitDialog("error")
            assertEquals("The filter could not be applied.", error.findViewById<TextView>(android.R.id.message)!!.text.toString())
            // The progress dialog is the one shown dialog with a loading message view.
            val progress = ShadowDialog.getShownDialogs().single { it.findViewById<TextView>(R.id.loading_msg) != null }
            assertFalse(progress.isShowing)
            assertEquals(1, LibHelper.imageNAktPage())
            // The error dialog is dismissed inside the block, while the failing engine is still in
            // place.
            error.press(OK)
        }
        activity.awaitEditScreen()
    }

    @Test
    fun aThumbnailThatComesLateStaysOutOfAReusedRow() {
        val release = CountDownLatch(1)
        withEngine(SlowOriginalPreview(release)) {
            try {
                val list = openFilterScreen().second.binding!!.recyclerView
                // Row 0 is the Original thumbnail, whose preview stays blocked until the latch is
                // released.
                val row = list.findViewHolderForAdapterPosition(0) as FilterThumbnailAdapter.FilterViewHolder
                // scrolled on until the row is recycled, then bound to another filter
                pumpUntil("row recycled") { list.scrollBy(list.width / 3, 0); row.adapterPosition == RecyclerView.NO_POSITION }
                // Item 4 is rebound into a row from the pool; the test waits until that row is the
                // one recycled from position 0.
                list.adapter!!.notifyItemChanged(4) // the changed item takes a row from the pool: this one
                pumpUntil("row reused") { row.adapterPosition == 4 }
                // A hidden progress indicator means the row now shows its thumbnail for filter 4.
                pumpUntil("its thumbnail") { !row.progressIndicator.isShown }
                val shown = (row.imageView.drawable as? BitmapDrawable)?.bitmap
                release.countDown()
                pumpFor(500)
                // Releasing the Original preview afterwards must leave the same bitmap in the
                // reused row.
                assertSame(shown, (row.imageView.drawable as? BitmapDrawable)?.bitmap)
            } finally {
                // Also released here, so a failed assertion does not leave a thread waiting;
                // counting down a latch already at zero does nothing.
                release.countDown()
            }
        }
    }
}
