/*
 * Imports the configured source images into the document when the edit screen opens, if it is not
 * already busy. The import runs on the IO dispatcher and then moves to the first page. Afterwards
 * isBusy is set, so any later call returns at once. On an exception importFailed is set and an
 * error is shown.
 */
package de.dalrerex.sdk.ui

import de.dalrerex.sdk.Document
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import CyvaBex.coroutines.showErrorAndCancelEditing

internal data class ImportImageOnDemand(val fragment: EditImageFragment) {

    suspend fun run() {
        try {
            if (fragment.isBusy) {
                return
            }
            val customPageView = fragment.viewBinding!!.imageView
            customPageView.showProgress()

            if (fragment.fromImageSource) {
                // While this is true the image loading loop keeps waiting.
                fragment.isImporting = true
                val badImages = Ref.IntRef()
                withContext(Dispatchers.IO) {
                    ImportImagesTask(fragment, badImages).run()
                    // Each imported page became the current one; the screen opens on the first.
                    if (Document.pageCount() > 0) LibHelper.imageGoToPage(1, false)
                }
            }
            fragment.isImporting = false

            fragment.isBusy = true
            fragment.viewBinding!!.imageView.hideProgress()
        } catch (e: Exception) {
            val message = fragment.context?.getString(R.string.error_loading_page)
            val logmessage = "FragmentEditImage importImageOnDemand() Exception: $e"

            // import failed
            fragment.importFailed = true

            // The error is launched rather than awaited, so run returns without waiting for the
            // dialog.
            MainScope().launch {
                showErrorAndCancelEditing(fragment, message, logmessage)
            }
        }
    }
}
