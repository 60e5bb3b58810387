/*
 * Rotates the current page of the editing fragment with LibHelper.imageRotate(1) on
 * Dispatchers.Default. On success it reloads the image view, and the view's progress indicator is
 * shown throughout. A false rotation, a false reload or a thrown exception each reports through
 * showErrorDialog. That call is started in GlobalScope and awaited, so run returns only after it
 * finishes.
 */
package de.dalrerex.sdk.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

class RotatePageCoroutine(private val fragment: EditImageFragment) {
    suspend fun run() {
        try {
            var success = false

            // show progress
            this.fragment.viewBinding!!.imageView.showProgress()

            // run rotation in background...
            withContext(Dispatchers.Default) {
                // rotate the image
                success = LibHelper.imageRotate(1)

                // if everything worked successfully load the rotated image
                if (success) {
                    // The image is reloaded only after a successful rotation, so the view shows
                    // the rotated page.
                    val res = fragment.viewBinding!!.imageView.loadImage(false)
                    if (!res) {
                        GlobalScope.async {
                            showErrorDialog(
                                fragment.context,
                                "FragmentEditImage rotatePage() imageView.loadImage() returned false",
                                fragment.context?.getString(R.string.error_rotating_page)
                            )
                        }.await()
                    }
                } else {
                    GlobalScope.async {
                        showErrorDialog(
                            fragment.context,
                            "FragmentEditImage rotatePage() LibHelper.imageRotate(1) returned false",
                            fragment.context?.getString(R.string.error_rotating_page)
                        )
                    }.await()
                }
            }

            // hide progress
            this.fragment.viewBinding!!.imageView.hideProgress()
        } catch (e: Exception) {
            // The handler uses null-checked calls here, so a binding that is already null does not
            // throw a second exception before the error dialog is shown.
            this.fragment.viewBinding?.imageView?.hideProgress()
            GlobalScope.async {
                showErrorDialog(
                    fragment.context,
                    "FragmentEditImage rotatePage() Exception: " + e.message,
                    fragment.context?.getString(R.string.error_rotating_page)
                )
            }.await()
        }
    }
}
