package CyvaBex.coroutines

import de.dalrerex.sdk.ui.PageCroppingFragment
import de.dalrerex.sdk.ui.showErrorDialog
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

suspend fun ClearFragmentSuspend(
    fragment: PageCroppingFragment, pageId: String, exceptionText: String
) {
    val mContext = fragment.context
    GlobalScope.async {
        showErrorDialog(
            mContext,
            exceptionText,
            pageId
        )
    }.await()
    // Runs only after the dialog call returns, and pops synchronously before returning.
    fragment.parentFragmentManager.popBackStackImmediate()
}
