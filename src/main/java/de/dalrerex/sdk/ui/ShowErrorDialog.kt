/*
 * Logs an error and, when a context is given, shows a one-button dialog on the activity's UI
 * thread while the suspend caller polls a shared done flag every 100 ms. Both paths return false.
 */
package de.dalrerex.sdk.ui

import android.content.Context
import android.content.DialogInterface
import android.widget.TextView

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import kotlinx.coroutines.delay

import kotlin.jvm.internal.Ref

import CyvaBex.coroutines.ErrorLogs
import CyvaBex.coroutines.findActivity

// Shows an Android error dialog and suspends until the user presses OK.
// The log message falls back to the dialog message when it is empty.
// Returns false.
internal suspend fun showErrorDialog(context: Context?, logMessage: String, message: String?) : Boolean {
    var msg: String? = logMessage
    // For example, an empty logMessage with message "Disk full" logs "Disk full". An empty
    // logMessage with a null message logs nothing.
    if (logMessage.isEmpty())
        msg = message

    if (msg != null)
        Logger.error(msg)

    // With a null context, no dialog is shown and the call returns right after logging.
    if (context == null) {
        Logger.error("AlertHandler showError context is null")
        return false
    }

    val done = Ref.BooleanRef()
    context.findActivity()!!.runOnUiThread { showErrorDialog(context, message, done) }
    while (done.element == false)
        delay(100)

    return false
}

private fun showErrorDialog(context: Context, message: String?, done: Ref.BooleanRef) {
    val alertDialog = MaterialAlertDialogBuilder(context.findActivity()!!, R.style.AlertDialogTheme)
        .setTitle(context.getString(de.dalrerex.sdk.R.string.error))
        .setMessage(message)
        .setPositiveButton(context.getString(de.dalrerex.sdk.R.string.ok)) { _, _ -> done.element = true }
        .setCancelable(false)
        .create()

    // If show throws, done is set here so the waiting caller returns instead of polling forever.
    try {
        alertDialog.show()
    } catch (e: Exception) {
        ErrorLogs.logError(e, StringBuilder("AlertHandler showError exception: "), Logger)
        done.element = true
    }

    val color = ActivityDalrerex.documentScannerConfiguration.colorConfig.colorPrimary

    if (color != null) {
        val button: TextView = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
        button.setTextColor(getColorForTheme(context, color))
    }
}
