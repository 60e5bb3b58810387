package CyvaBex.coroutines

import android.content.Context
import de.dalrerex.sdk.ui.ShowErrorDialog
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

/**
 * Runs in GlobalScope, so cancelling the caller stops the wait but not the dialog call.
 */
suspend fun PageLoadTask(mContext: Context, pageId: String, exceptionText: String) =
    GlobalScope.async {
        ShowErrorDialog.showErrorDialog(
            mContext,
            exceptionText,
            pageId
        )
    }.await()
