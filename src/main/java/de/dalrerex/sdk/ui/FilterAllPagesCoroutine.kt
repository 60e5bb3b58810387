package de.dalrerex.sdk.ui

import de.dalrerex.sdk.Document
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/**
 * Applies the chosen filter to every page except the current one, then returns to that page.
 */
class FilterAllPagesCoroutine(val fragment: FilterFragment) {
    suspend fun run() {
        // show progress dialog
        var progressDialogHelper = ProgressDialogHelper(
            fragment.requireActivity(),
            fragment.getString(R.string.processing_pages),
            false
        )
        // current page
        val curPage = LibHelper.imageNAktPage()
        try {
            progressDialogHelper.show(fragment.requireActivity())

            // run filter in background...
            withContext(Dispatchers.Default) {
                // init
                val maxPages = Document.pageCount()

                // loop
                for (i in 1..maxPages) {
                    // update progress
                    fragment.requireActivity().runOnUiThread {
                        // The Double division avoids integer truncation. For example, page 3 of 4
                        // gives 75.
                        progressDialogHelper.setProgress((i / maxPages.toDouble() * 100).toInt())
                    }

                    // the current page is skipped
                    if (i != curPage) {
                        LibHelper.imageGoToPage(i, false)
                        // run filter for this page
                        LibHelper.imageConvert(if (fragment.colorMode != -1) fragment.colorMode else ImageManager.filter)
                    }
                }

                // load the initial page again
                LibHelper.imageGoToPage(curPage, false)
            }

            // hide progress view
            progressDialogHelper.hide(fragment.requireActivity())
        } catch (e: Exception) {
            // a failed page leaves the initial page current again and the progress closed
            LibHelper.imageGoToPage(curPage, false)
            progressDialogHelper.hide(fragment.requireActivity())
            GlobalScope.async {
                showErrorDialog(
                    fragment.requireActivity(),
                    "FragmentFilter filterAllPagesAsync() Exception: " + e.message,
                    fragment.getString(R.string.error_filtering_page)
                )
            }.await()
        }

    }
}
