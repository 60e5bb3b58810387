/*
 * Shows an error dialog and waits for it to finish. Then it leaves the filter screen with an
 * immediate, synchronous back-stack pop.
 */
package CyvaBex.coroutines

import de.dalrerex.sdk.ui.FilterFragment
import de.dalrerex.sdk.ui.showErrorDialog
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

suspend fun showErrorAndLeaveFilter(fragment: FilterFragment, message: String, logMessage: String) {
    val mContext = fragment.context
    GlobalScope.async {
        showErrorDialog(
            mContext,
            logMessage,
            message
        )
    }.await()
    fragment.parentFragmentManager.popBackStackImmediate()
}
