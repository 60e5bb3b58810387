package de.dalrerex.sdk.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class LoadImageLoop(val fragment: EditImageFragment,
                            val screenSynced: Boolean)  {

    suspend fun run() {
        try {

            // wait while an import is still running
            while (true) {
                // Polls every 100 ms with no timeout and goes on only once isImporting is cleared.
                if (!fragment.isImporting) {
                    break
                }
                delay(100)
            }

            // when the import failed. An error message is already displayed and there is no use
            // to really load the image into the view.
            if (fragment.importFailed) {
                return
            }

            fragment.viewBinding!!.imageView.showProgress()
            // The load runs on Dispatchers.Default, while the wait indicator calls stay on the
            // caller's context.
            withContext(Dispatchers.Default) {
                LoadImageFallback(fragment, screenSynced).run()
            }
            fragment.viewBinding!!.imageView.hideProgress()
        } catch (e: Exception) {
            fragment.viewBinding?.imageView?.hideProgress()
            Logger.error("FragmentEditImage loadImage() Exception: $e")
        }
        return
    }
}
