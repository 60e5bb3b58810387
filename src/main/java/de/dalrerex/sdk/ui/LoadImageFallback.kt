/*
 * Loads the current page image into the view and shows an error dialog only when loadImage reports
 * false; run returns after the dialog call completes.
 */
package de.dalrerex.sdk.ui

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

internal class LoadImageFallback (val fragment: EditImageFragment,
                                 val screenSynced: Boolean) {
    suspend fun run() {
        val result = fragment.viewBinding!!.imageView.loadImage(screenSynced);
        if (!result) {
            val activity = fragment.requireActivity()
            val message = fragment.context?.getString(R.string.error_loading_page)
            val logmessage = "FragmentEditImage loadImage() failed"
            GlobalScope.async {
                showErrorDialog(activity, logmessage, message)
            }.await()
        }
    }
}
