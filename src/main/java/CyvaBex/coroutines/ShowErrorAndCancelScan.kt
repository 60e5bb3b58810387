/*
 * Shows an error dialog and waits for it to finish. Then it cancels the scan by finishing the host
 * activity with RESULT_CANCELED.
 */
package CyvaBex.coroutines

import android.app.Activity
import de.dalrerex.sdk.ui.ScanFragment
import de.dalrerex.sdk.ui.showErrorDialog
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

/**
 * requireActivity throws if the fragment detached during the dialog.
 */
suspend fun showErrorAndCancelScan(fragment: ScanFragment, message: String, logMessage: String) {
    val mContext = fragment.context
    GlobalScope.async {
        showErrorDialog(
            mContext,
            logMessage,
            message
        )
    }.await()
    // The result is set before finish so that the caller receives RESULT_CANCELED.
    fragment.requireActivity().setResult(Activity.RESULT_CANCELED)
    fragment.requireActivity().finish()
}
