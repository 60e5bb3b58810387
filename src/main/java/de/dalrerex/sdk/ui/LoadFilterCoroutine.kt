/*
 * Applies a color filter to the current page and reloads the result into the fragment's image
 * view. The view's progress indicator stays visible during the work. The conversion and the reload
 * run on Dispatchers.Default. Each failure reports through showErrorDialog, which is started in
 * GlobalScope and awaited, so run waits for that call to finish.
 */
package de.dalrerex.sdk.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/**
 * colorMode is passed to imageConvert as the filter value, and -1 selects ImageManager.filter.
 */
class LoadFilterCoroutine(private val colorMode: Int, private val fragment: FilterFragment) {
    suspend fun run() {
        // show progress
        fragment.binding!!.imageView.showProgress()

        // run load filter in background...
        withContext(Dispatchers.Default) {

            // do the filter
            if (!LibHelper.imageConvert(if (colorMode != -1) colorMode else ImageManager.filter)) {
                GlobalScope.async {
                    showErrorDialog(
                        fragment.requireActivity(),
                        "FragmentFilter convertAktImage($colorMode) failed",
                        fragment.getString(R.string.error_loading_page)
                    )
                }.await()
            } else {
                // The reload runs only after a successful conversion, so the view shows the
                // converted page.
                if (!fragment.binding!!.imageView.loadImage(false)) {
                    GlobalScope.async {
                        showErrorDialog(
                            fragment.requireActivity(),
                            "FragmentFilter loadFilter() imageView.loadImage() failed",
                            fragment.getString(R.string.error_loading_page)
                        )
                    }.await()
                }
            }
        }

        // hide progress
        fragment.binding!!.imageView.hideProgress()
    }
}
