/*
 * Shows an error dialog and waits for it to finish. Then it ends the host activity with
 * RESULT_CANCELED.
 */
package CyvaBex.coroutines

import android.app.Activity
import de.dalrerex.sdk.ui.EditImageFragment
import de.dalrerex.sdk.ui.showErrorDialog
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

suspend fun showErrorAndCancelEditing(
    fragment: EditImageFragment, message: String?, logMessage: String
) {
    // The context is read before the dialog, so it is null if the fragment is already detached.
    val mContext = fragment.context
    GlobalScope.async {
        showErrorDialog(
            mContext,
            logMessage,
            message
        )
    }.await()

    // Null when detached, so no result is set.
    val activity = fragment.activity
    if (activity != null) {
        activity.setResult(Activity.RESULT_CANCELED)
        activity.finish()
    }
}
