package CyvaBex.coroutines

import android.content.Context
import de.dalrerex.sdk.ui.showErrorDialog
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

/**
 * Runs in GlobalScope, so cancelling the caller stops the wait but not the dialog call.
 */
suspend fun PageLoadTask(mContext: Context?, pageId: String?, exceptionText: String) =
    GlobalScope.async {
        showErrorDialog(
            mContext,
            exceptionText,
            pageId
        )
    }.await()
