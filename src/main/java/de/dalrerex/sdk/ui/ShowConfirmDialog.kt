/*
 * Bridges a coroutine and a dialog shown on the UI thread. The suspend function posts the dialog
 * to the activity's UI thread, then polls a shared done flag until a button handler sets it. The
 * two BooleanRef holders are the only channel back, and each handler writes ok before done.
 */
package de.dalrerex.sdk.ui

import android.content.Context
import android.content.DialogInterface
import android.widget.TextView

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import kotlinx.coroutines.delay

import kotlin.jvm.internal.Ref

import CyvaBex.coroutines.findActivity

// Shows an Android dialog with OK and Cancel buttons and suspends until the user picks one.
// Returns true on OK, false on Cancel.
internal suspend fun showConfirmDialog(context: Context, message: String, okButtonTitle: String) : Boolean {
    Logger.info(message)

    val ok = Ref.BooleanRef()
    val done = Ref.BooleanRef()
    // findActivity()!! throws if the context does not lead to an activity.
    context.findActivity()!!.runOnUiThread { showConfirmDialog(context, message, okButtonTitle, ok, done) }
    // delay suspends rather than blocking the thread. There is no timeout, so this waits until a
    // button is pressed.
    while (done.element == false)
        delay(100)
    return ok.element
}

private fun showConfirmDialog(context: Context, message: String, okButtonTitle: String,
                              ok: Ref.BooleanRef, done: Ref.BooleanRef) {
    val alertDialog =
        MaterialAlertDialogBuilder(context.findActivity()!!, R.style.AlertDialogTheme)
            .setTitle(context.getString(de.dalrerex.sdk.R.string.error))
            .setMessage(message)
            .setPositiveButton(okButtonTitle.ifEmpty { context.getString(de.dalrerex.sdk.R.string.ok) }) {
                _, _ ->
                ok.element = true
                done.element = true
            }
            .setNegativeButton(context.getString(de.dalrerex.sdk.R.string.cancel)) { _, _ ->
                ok.element = false
                done.element = true
            }
            .setCancelable(false)
            .create()

    // The dialog is shown before getButton is called, because its buttons exist only once it is
    // shown.
    alertDialog.show()

    val color = ActivityDalrerex.documentScannerConfiguration.colorConfig.colorPrimary

    if (color != null) {
        val col = getColorForTheme(context, color)
        val positiveButton: TextView = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
        positiveButton.setTextColor(col)
        val negativeButton: TextView = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        negativeButton.setTextColor(col)
    }
}
