/*
 * Removes the current page on a background dispatcher, then either reloads the image view on the
 * remaining pages or closes the fragment when none are left. A false result from the removal and
 * any exception both end in an awaited error dialog.
 */
package de.dalrerex.sdk.ui

import de.dalrerex.sdk.Document
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

class DeletePageCoroutine(private val fragment: EditImageFragment) {
    suspend fun run() {
        try {
            // The box carries the removal result out of the withContext block.
            val ok = Ref.BooleanRef()
            fragment.viewBinding!!.imageView.showProgress()
            withContext(Dispatchers.Default) {
                ok.element = LibHelper.imageRemovePage(LibHelper.imageNAktPage())
            }
            fragment.viewBinding!!.imageView.hideProgress()
            if (ok.element) {
                // Example: deleting the only page leaves a count of zero, so the fragment closes
                // instead of reloading.
                if (Document.pageCount() > 0) {
                    fragment.viewBinding!!.imageView.loadImage(false)
                    fragment.viewBinding!!.imageView.schedulePageNumberUpdate()
                } else {
                    fragment.handleClose()
                }
            } else {
                // The message asks for the current page again, after the failed removal.
                showError(
                    "FragmentEditImage deleteAktPage() LibHelper.imageRemovePage(" + LibHelper.imageNAktPage() + ") failed"
                )
            }
        } catch (e: Exception) {
            fragment.viewBinding?.imageView?.hideProgress()
            showError("FragmentEditImage deleteAktPage() Exception: " + e.message)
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
