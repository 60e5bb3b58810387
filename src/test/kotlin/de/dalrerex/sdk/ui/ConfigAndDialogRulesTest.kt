package de.dalrerex.sdk.ui

import CyvaBex.coroutines.findActivity
import android.content.ContextWrapper
import android.graphics.Color
import android.view.ContextThemeWrapper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ConfigAndDialogRulesTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private fun host() = startScanner(DocumentScannerConfiguration().apply { source = Source.GALLERY }).get()
    private fun traced(text: String) = ShadowLog.getLogsForTag("DalrerexSDK").count { it.msg.endsWith("] $text") }

    @Test fun aConfigurationPushesCaptureModeAndFilterValue() {
        DocumentScannerConfiguration().apply { autoCapture = false; defaultScanFilter = ScanFilter.GRAY }
        assertEquals(false to 1, DeviceConfig.bAutomatischAusloesen to ImageManager.filter)
        DocumentScannerConfiguration() // a new one pushes its defaults; ILLUSTRATION is 8, its ordinal 6
        assertEquals(true to 8, DeviceConfig.bAutomatischAusloesen to ImageManager.filter)
    }

    @Test fun deviceConfigIsWrittenAndReadBackThroughTheEngine() {
        DeviceConfig.bAutomatischAusloesen = false
        assertTrue(DeviceConfig.write())
        DeviceConfig.bAutomatischAusloesen = true
        assertTrue(LibHelper.readDeviceConfig(DeviceConfig))
        assertFalse(DeviceConfig.bAutomatischAusloesen)
    }

    @Test fun withoutContextTheErrorIsOnlyLoggedShownTextAsFallback() = runBlocking {
        assertFalse(showErrorDialog(null, "", "shown text"))
        assertFalse(showErrorDialog(null, "logged text", "other text"))
        assertEquals(listOf(1, 1, 0, 2), listOf("shown text", "logged text", "other text",
            "AlertHandler showError context is null").map { traced(it) })
    }

    @Test fun progressDialogHidesOnceAndShowsAgain() {
        val activity = host()
        val progress = ProgressDialogHelper(activity, "Working", true)
        progress.show(activity)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        progress.hide(activity)
        progress.hide(activity)
        assertFalse(dialog.isShowing)
        progress.show(activity)
        assertTrue(dialog.isShowing)
        progress.hide(activity)
        assertFalse(dialog.isShowing)
    }

    @Test @Config(qualifiers = "420dpi")
    fun dpAndPxFollowTheDensity() {
        assertEquals(26, Helper.dpToPx(10)) // 26.25, truncated
        assertEquals(10.0, Helper.pxToDp(26.25), 1e-9)
    }

    @Test fun themeColourFollowsNightMode() {
        val colour = DalrerexColor("#112233", "#445566")
        assertEquals(Color.parseColor("#112233"), getColorForTheme(app, colour))
        RuntimeEnvironment.setQualifiers("+night")
        assertEquals(Color.parseColor("#445566"), getColorForTheme(app, colour))
    }

    @Test fun findActivityLooksThroughWrappers() {
        val activity = host()
        assertSame(activity, ContextWrapper(ContextThemeWrapper(activity, 0)).findActivity())
        assertNull(ContextWrapper(app).findActivity())
    }

    @Test fun theScanIntentCarriesTheConfigurationUnderItsClassName() {
        val config = DocumentScannerConfiguration().apply { source = Source.IMAGE }
        val intent = DocumentScanner.newScanIntent(app, config).putExtra("other", "text")
        val read = intent.getSerializableCompat(DocumentScannerConfiguration::class.toString())
        assertEquals(Source.IMAGE, (read as DocumentScannerConfiguration).source)
        assertNull(intent.getSerializableCompat("other")) // another type is not returned
    }
}
