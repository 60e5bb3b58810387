/*
 * Shows the error dialog in a coroutine started in GlobalScope, then suspends the caller until
 * that coroutine completes and returns its result.
 */
package CyvaBex.coroutines

import android.content.Context
import de.dalrerex.sdk.ui.showErrorDialog
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

suspend fun awaitErrorDialog(mContext: Context?, message: String?, logMessage: String) =
    GlobalScope.async {
        showErrorDialog(
            mContext,
            logMessage,
            message
        )
    }.await()
