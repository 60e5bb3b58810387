package de.dalrerex.sdk.ui

import CyvaBex.coroutines.PointQuad
import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.android.material.appbar.MaterialToolbar
import de.dalrerex.sdk.Document
import de.dalrerex.sdk.ui.ImageManager.RectangleStatus
import de.dalrerex.sdk.ui.fakecamera.FakeCamera
import de.dalrerex.sdk.ui.fakecamera.FakeScene
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class CameraScreenJobTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // frames only as the clock moves: the overlay's endless animation would keep one idle() busy
        ShadowChoreographer.setPaused(true)
        // ImageManager outlives a test (one class loader per test class): no corners seen yet
        ImageManager.copyAndClearRautes()
        ImageManager.aktRaute = PointQuad()
    }

    @After fun shutDown() {
        runCatching { ProcessCameraProvider.getInstance(app).get() }.getOrNull()?.shutdownAsync()?.let { done ->
            pumpUntil("camera shutdown") { done.isDone }
        }
        FakeCamera.reset()
    }

    private fun camera(multi: Boolean, auto: Boolean = true, modeSetting: Boolean = false) =
        startScanner(DocumentScannerConfiguration().apply {
            multiPage = multi
            autoCapture = auto
            allowCaptureModeSetting = modeSetting
            defaultScanFilter = ScanFilter.GRAY
        }).get()

    private fun ActivityDalrerex.scan() = screen() as ScanFragment
    private fun ActivityDalrerex.modeItem() = findViewById<MaterialToolbar>(R.id.toolbar).menu.findItem(R.id.action_captureMode)

    /** Waits until the analysed frames show the page held still (what releases an automatic capture). */
    private fun awaitStillPage() {
        ImageManager.rectangleStatus = RectangleStatus.RESET
        pumpUntil("still page") { ImageManager.rectangleStatus == RectangleStatus.PASST }
    }

    /** The scene's default page, filmed at 1600x1200 and turned upright, is about 867x928. */
    private fun assertCutToThePageAndGray() {
        val size = LibHelper.getSizeAktImage()
        assertEquals(867.0, size[0].toDouble(), 30.0)
        assertEquals(928.0, size[1].toDouble(), 30.0)
        val mode = ColorMode().also { LibHelper.imageGetColorModeAktPage(it) }
        assertEquals(ScanFilter.GRAY.value(), mode.mColorMode)
    }

    @Test
    @Config(qualifiers = "h640dp") // taller than the camera's 3:4 frame
    fun aStillPageIsTakenWithoutATapAndGoesToEditing() {
        val activity = camera(multi = false)
        val scan = activity.scan()
        assertTrue(scan.binding!!.overlay.background === scan.polygonOverlay)
        pumpUntil("polygon") { !ImageManager.aktRaute.isDegenerate() }
        // the page's top-left corner on the 320 px wide portrait preview: (0.16, 0.18) of it
        val corner = ImageManager.getPreviewPoint(3)
        assertEquals(51.0, corner.x.toDouble(), 10.0)
        assertEquals(77.0, corner.y.toDouble(), 10.0)
        // the preview shows paper just inside each polygon corner and desk just outside
        val preview = scan.binding!!.previewView
        val shot = Bitmap.createBitmap(preview.width, preview.height, Bitmap.Config.ARGB_8888)
        preview.draw(Canvas(shot))
        val corners = (0..3).map { ImageManager.getPreviewPoint(it) }
        val cx = corners.sumOf { it.x } / 4f
        val cy = corners.sumOf { it.y } / 4f
        for (c in corners) {
            fun luma(t: Float) = FakeScene.luma(shot.getPixel((c.x + t * (cx - c.x)).toInt(), (c.y + t * (cy - c.y)).toInt()))
            assertTrue("paper inside $c", luma(0.1f) > 150)
            assertTrue("desk outside $c", luma(-0.1f) < 100)
        }

        activity.awaitEditScreen()
        assertEquals(1, Document.pageCount())
        assertCutToThePageAndGray()
    }

    @Test
    fun twoTapsGiveTwoPagesAndTheContainerOpensEditing() {
        val activity = camera(multi = true, auto = false)
        val b = activity.scan().binding!!
        pumpUntil("menu") { activity.modeItem() != null }
        assertFalse(activity.modeItem().isVisible)
        for (n in 1..2) {
            awaitStillPage()
            b.captureButton.performClick()
            pumpUntil("page $n") { activity.scan().badge!!.number == n }
        }
        assertEquals(View.VISIBLE, b.container.visibility)
        pumpUntil("second page queued") { Document.pageCount() == 2 }
        b.container.performClick()
        activity.awaitEditScreen()
        assertEquals(2, Document.pageCount())
        assertCutToThePageAndGray()
        LibHelper.imageGoToPage(1, true)
        assertCutToThePageAndGray()
    }

    @Test
    fun theCaptureModeItemSwitchesAndIsSaved() {
        val activity = camera(multi = true, modeSetting = true)
        pumpUntil("menu") { activity.modeItem()?.isVisible == true }
        assertEquals("Auto capture", activity.modeItem().title.toString())
        activity.findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_captureMode, 0)
        assertEquals("Manual capture", activity.modeItem().title.toString())
        // in auto mode the next still frame would release the capture
        awaitStillPage()
        pumpFor(500)
        assertFalse(activity.scan().captureInProgress)
        assertEquals(0, activity.scan().badge!!.number)
        // read back from the saved file, as DeviceConfig does at a restart
        DeviceConfig.bAutomatischAusloesen = true
        assertTrue(LibHelper.readDeviceConfig(DeviceConfig))
        assertFalse(DeviceConfig.bAutomatischAusloesen)
    }

    @Test
    fun cancelUpAndNoCameraEndCanceled() {
        // RESULT_CANCELED is also the default: each screen starts from RESULT_OK to show its own answer
        fun scanner() = camera(multi = true).apply { setResult(Activity.RESULT_OK) }
        FakeCamera.uninstall(app)
        val noCamera = scanner()
        awaitDialog("camera error").press(OK)
        pumpUntil("finish") { noCamera.isFinishing }
        FakeCamera.install(app)

        val cancel = scanner()
        cancel.scan().binding!!.cancelButton.performClick()
        val up = scanner()
        shadowOf(up).clickMenuItem(android.R.id.home)
        for (a in listOf(noCamera, cancel, up)) {
            assertTrue(a.isFinishing)
            assertEquals(Activity.RESULT_CANCELED, shadowOf(a).resultCode)
        }
    }
}
