/*
 * Moves the shared image state to the given page index and reloads the view on a background
 * dispatcher, showing the view's progress indicator meanwhile. The page-number update is scheduled
 * only when the page change succeeded; failures at either step, and any exception, produce an
 * awaited error dialog titled with the page-loading string.
 */
package de.dalrerex.sdk.ui

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

class GoToPageCoroutine(private val view: SubsampleImageView, private val pageIndex: Int) {
    suspend fun run() {
        try {
            view.mProgressIndicator.show()
            val ok = Ref.BooleanRef()
            withContext(Dispatchers.Default) {
                ok.element = LibHelper.imageGoToPage(pageIndex, false)
                if (!ok.element) {
                    showError("SubsampleImageView goToPage($pageIndex) failed")
                } else {
                    // Runs only after a successful page change; a failed load still counts as
                    // success for the later page-number update.
                    if (!view.loadImage(false)) {
                        showError("SubsampleImageView goToPage($pageIndex) loadImage() failed")
                    }
                }
            }
            if (ok.element) {
                view.schedulePageNumberUpdate()
            }
            view.mProgressIndicator.hide()
        } catch (e: Exception) {
            view.mProgressIndicator.hide()
            showError("SubsampleImageView goToPage($pageIndex) Exception: " + e.message)
        }
    }

    private suspend fun showError(text: String) {
        val context = view.context
        val title = view.context.getString(R.string.error_loading_page)
        GlobalScope.async {
            showErrorDialog(
                context,
                text, title
            )
        }.await()
    }
}
