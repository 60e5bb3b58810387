/*
 * Frees all scanned pages on a background dispatcher while the image view shows progress, then
 * closes the fragment; on any exception it hides progress and awaits an error dialog titled with
 * the page-deletion string.
 */
package de.dalrerex.sdk.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

class DeleteAllPagesCoroutine(private val fragment: EditImageFragment) {
    suspend fun run() {
        try {
            fragment.viewBinding!!.imageView.showProgress()
            withContext(Dispatchers.Default) {
                LibHelper.imageFreeAllScannedPages()
            }
            fragment.viewBinding!!.imageView.hideProgress()
            fragment.handleClose()
        } catch (e: Exception) {
            // Null-aware calls keep a missing binding from throwing again inside the handler.
            fragment.viewBinding?.imageView?.hideProgress()
            showError("FragmentEditImage deleteAllPages() Exception: " + e.message)
        }
    }

    private suspend fun showError(text: String) {
        val context = fragment.context
        val title = fragment.context?.getString(R.string.error_deleting_page)
        GlobalScope.async {
            showErrorDialog(
                context,
                text,
                title
            )
        }.await()
    }
}
