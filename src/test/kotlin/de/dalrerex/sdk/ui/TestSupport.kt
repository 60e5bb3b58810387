package de.dalrerex.sdk.ui

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Background coroutines hand their results to the main looper: run it while they work. */
fun pumpUntil(what: String, timeoutMs: Long = 20_000, cond: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        if (System.currentTimeMillis() > deadline) throw AssertionError("$what: not within ${timeoutMs}ms")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
}

fun pumpFor(ms: Long) {
    val end = System.currentTimeMillis() + ms
    pumpUntil("pump", ms + 1000) { System.currentTimeMillis() >= end }
}

/** A JPEG of a light page (pageW x pageH, off centre) on a darker desk. */
fun pageJpeg(name: String, width: Int = 600, height: Int = 800, pageW: Int = 360, pageH: Int = 480,
             pageColor: Int = Color.rgb(240, 230, 200)): File {
    val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    canvas.drawColor(Color.rgb(40, 50, 70))
    val left = (width - pageW) / 2f + 10
    val top = (height - pageH) / 2f + 10
    canvas.drawRect(left, top, left + pageW, top + pageH, Paint().apply { color = pageColor })
    val file = File(RuntimeEnvironment.getApplication().cacheDir, name)
    file.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) }
    return file
}

fun startScanner(config: DocumentScannerConfiguration): ActivityController<ActivityDalrerex> =
    Robolectric.buildActivity(ActivityDalrerex::class.java,
        DocumentScanner.newScanIntent(RuntimeEnvironment.getApplication(), config)).setup()

fun ActivityDalrerex.screen(): Fragment? = supportFragmentManager.findFragmentById(R.id.fragment_container_view)

/** Waits for the edit screen to finish importing and loading its page. */
fun ActivityDalrerex.awaitEditScreen(): EditImageFragment {
    pumpUntil("edit screen") { (screen() as? EditImageFragment)?.buttonsEnabled == true }
    val fragment = screen() as EditImageFragment
    pumpUntil("page shown") { fragment.viewBinding?.imageView?.mImageView?.hasImage() == true }
    return fragment
}

fun shownDialog(): AlertDialog? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

fun awaitDialog(what: String): AlertDialog {
    pumpUntil(what) { shownDialog() != null }
    return shownDialog()!!
}

fun Dialog.press(which: Int) {
    (this as AlertDialog).getButton(which).performClick()
    pumpFor(300)
}

const val OK = DialogInterface.BUTTON_POSITIVE

/** What a run throws where nothing catches it (on the app, a crash). */
fun crashesDuring(block: () -> Unit): List<Throwable> {
    val crashes = mutableListOf<Throwable>()
    val handler = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
    try {
        block()
    } finally {
        Thread.setDefaultUncaughtExceptionHandler(handler)
    }
    return crashes
}

/** Runs block on another engine: LibHelper is one object, made with its shadow before the test, so that is swapped. */
fun withEngine(engine: ShadowLibHelper, block: () -> Unit) {
    val shadowField = LibHelper::class.java.getDeclaredField("__robo_data__").apply { isAccessible = true }
    val before = shadowField.get(LibHelper)
    shadowField.set(LibHelper, engine)
    try {
        block()
    } finally {
        shadowField.set(LibHelper, before)
    }
}
