/*
 * Wraps a non-cancelable Material dialog showing a message and a circular progress indicator. The
 * constructor posts buildDialog to the UI thread, which inflates the layout, sets the indicator
 * mode and applies the optional primary colour for light or dark mode. buildDialog then stores the
 * dialog and indicator in the instance's lateinit fields. show and hide also post to the UI
 * thread, so they queue behind the build. The dismissed flag lets only the first hide after a show
 * act.
 */
package de.dalrerex.sdk.ui

import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.CircularProgressIndicator
import CyvaBex.coroutines.ErrorLogs

class ProgressDialogHelper(context: FragmentActivity, title: String, isIndeterminate: Boolean) {

    private lateinit var mDialog: AlertDialog
    /**
     * Set by hideDialog and cleared by showDialog, so repeated hides return early.
     */
    private var dismissed: Boolean = false
    private lateinit var mCircularProgressIndicator: CircularProgressIndicator;

    init {
        context.runOnUiThread {
            buildDialog(context, title, this, isIndeterminate)
        }
    }

    companion object {

        fun buildDialog(
            context: Context,
            title: String,
            progressDialog: ProgressDialogHelper,
            isIndeterminate: Boolean
        ) {
            val alertBuilder = MaterialAlertDialogBuilder(context)
            val dialogView = LayoutInflater.from(context).inflate(R.layout.progress_dialog, null)
            dialogView.findViewById<TextView>(R.id.loading_msg).text = title

            val progress = dialogView.findViewById<CircularProgressIndicator>(R.id.loader)
            progressDialog.mCircularProgressIndicator = progress
            progressDialog.mCircularProgressIndicator.isIndeterminate = isIndeterminate

            ActivityDalrerex.documentScannerConfiguration.colorConfig.colorPrimary?.let {
                progressDialog.mCircularProgressIndicator.setIndicatorColor(getColorForTheme(context, it))
            }

            alertBuilder.setView(dialogView)
            // Back press and outside touches cannot close the dialog; only hideDialog dismisses
            // it.
            alertBuilder.setCancelable(false)
            progressDialog.mDialog = alertBuilder.create()
        }

        fun showDialog(d: ProgressDialogHelper) {
            d.dismissed = false;
            try {
                d.mDialog.show()
            } catch (e: Exception) {
                // Failures to show are only logged, so callers continue without the dialog.
                ErrorLogs.logError(e, StringBuilder("ProgressDialog show() Exception: "), Logger)
            }
        }


        fun hideDialog(d: ProgressDialogHelper) {
            if (d.dismissed) {
                return
            }

            try {
                // The dismiss happens only if the dialog is showing, yet dismissed is still set
                // afterwards, even when dismiss threw.
                if (d.mDialog.isShowing) {
                    d.mDialog.dismiss()
                }
            } catch (e: Exception) {
                ErrorLogs.logError(e, StringBuilder("ProgressDialog hide() Exception: "), Logger)
            }

            d.dismissed = true
        }
    }

    fun hide(context: FragmentActivity) {
        context.runOnUiThread {
            hideDialog(this)
        }
    }

    fun show(context: FragmentActivity) {
        context.runOnUiThread {
            showDialog(this)
        }
    }

    /**
     * The indicator is updated directly, without posting to the UI thread. Called before
     * buildDialog has run, the lateinit field throws. On API 24 and above the change is animated.
     */
    fun setProgress(it: Int) {
        val sdk = android.os.Build.VERSION.SDK_INT
        if (sdk >= 24)
            mCircularProgressIndicator.setProgress(it, true)
        else
            mCircularProgressIndicator.setProgress(it)
    }
}
