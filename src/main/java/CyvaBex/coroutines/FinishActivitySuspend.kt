package CyvaBex.coroutines

import android.app.Activity
import de.dalrerex.sdk.ui.ActivityDalrerex
import de.dalrerex.sdk.ui.ScanFragment
import de.dalrerex.sdk.ui.showErrorDialog
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

/**
 * requireActivity throws if the fragment detached during the dialog, and the host must be
 * ActivityDalrerex.
 */
suspend fun FinishActivitySuspend(fragment: ScanFragment, pageId: String, exceptionText: String) {
    val mContext = fragment.context
    GlobalScope.async {
        showErrorDialog(
            mContext,
            exceptionText,
            pageId
        )
    }.await()
    (fragment.requireActivity() as ActivityDalrerex).setResult(Activity.RESULT_CANCELED)
    (fragment.requireActivity() as ActivityDalrerex).finish()
}
