/*
 * Tests importing: chosen image files become pages cut to the page and gray-filtered by default. A
 * file that is not an image is counted in an error dialog while the other pages stay, and when
 * every file is bad the error is followed by a cancel. Several gallery picks become pages, and a
 * dismissed picker cancels. config sets the source, the files and the gray default for every test.
 */
package de.dalrerex.sdk.ui

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.widget.TextView
import de.dalrerex.sdk.Document
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImportJobTest {

    private fun config(source: Source, vararg files: File) = DocumentScannerConfiguration().apply {
        this.source = source
        sourceImages = files.toList()
        defaultScanFilter = ScanFilter.GRAY
    }

    @Test
    fun importedFilesBecomeCutFilteredPages() {
        val activity = startScanner(config(Source.IMAGE, pageJpeg("a.jpg"), pageJpeg("b.jpg"))).get()
        val edit = activity.awaitEditScreen()

        assertEquals(2, Document.pageCount())
        assertEquals(1, LibHelper.imageNAktPage())
        pumpUntil("page number") { edit.viewBinding!!.imageView.mPageNumberTextView.text == "1 / 2" }
        // cut to the 360x480 page, not the 600x800 photo
        val size = LibHelper.getSizeAktImage()
        // The cut page is about 360x480, with 20 pixels allowed for each side.
        assertEquals(360.0, size[0].toDouble(), 20.0)
        assertEquals(480.0, size[1].toDouble(), 20.0)
        // the default filter, GRAY, took the page's cream colour away
        val shown = ImageManager.pageBitmap!!
        val pixel = shown.getPixel(shown.width / 2, shown.height / 2)
        assertEquals(Color.red(pixel).toDouble(), Color.blue(pixel).toDouble(), 3.0)
    }

    @Test
    fun aFileThatIsNoImageIsCountedAndTheRestStay() {
        // A text file with an image name, so the import fails on its content.
        val bad = File(RuntimeEnvironment.getApplication().cacheDir, "bad.jpg").apply { writeText("no image") }
        val activity = startScanner(config(Source.IMAGE, pageJpeg("a.jpg"), bad)).get()

        val dialog = awaitDialog("batch error")
        // The message counts the pages that failed, not the ones that were imported.
        assertEquals("1 page could not be processed.", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.press(OK)
        activity.awaitEditScreen()
        assertEquals(1, Document.pageCount())
        assertTrue(!activity.isFinishing)
    }

    @Test
    fun onlyBadFilesShowTheErrorThenCancel() {
        val bad = File(RuntimeEnvironment.getApplication().cacheDir, "bad.jpg").apply { writeText("no image") }
        val activity = startScanner(config(Source.IMAGE, bad)).get()

        // With no page left, pressing OK on the error closes the scanner cancelled and empty.
        awaitDialog("import error").press(OK)
        pumpUntil("finish") { activity.isFinishing }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertEquals(0, Document.pageCount())
    }

    @Test
    fun galleryPicksBecomePagesAndADismissedPickerCancels() {
        val activity = startScanner(config(Source.GALLERY_MULTIPLE)).get()
        // The picker was started together with the activity, and its request is answered here.
        val pick = shadowOf(activity).nextStartedActivityForResult
        val answer = Intent().apply {
            // The first clip item has an empty label and a second item is added, so two picks give
            // two pages.
            clipData = ClipData.newRawUri("", Uri.fromFile(pageJpeg("a.jpg"))).apply {
                addItem(ClipData.Item(Uri.fromFile(pageJpeg("b.jpg"))))
            }
        }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, answer)
        activity.awaitEditScreen()
        assertEquals(2, Document.pageCount())

        val single = startScanner(config(Source.GALLERY)).get()
        // A cancelled result with no data stands for the single picker being dismissed.
        shadowOf(single).receiveResult(shadowOf(single).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertTrue(single.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(single).resultCode)
    }
}
