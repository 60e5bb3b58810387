/*
 * Runs as the completion handler of the preview-loading job. Once that job ends, it reads the
 * current page's colour mode on the UI thread. It then builds the filter thumbnail adapter for
 * that mode and scrolls the list to the matching filter. Failures go through
 * FilterFragment.showError.
 */
package de.dalrerex.sdk.ui

import CyvaBex.coroutines.FilterSelectionListener

internal class FilterColorModeScroller(
    private val owner: FilterFragment
) : ((Throwable?) -> Unit) {

    /**
     * The throwable is ignored, so this runs after normal, failed or cancelled completion alike;
     * only the hasError check below stops it.
     */
    override fun invoke(throwable: Throwable?) {
        scheduleColorModeScroll()
    }

    internal fun scheduleColorModeScroll() {
        // hasError is set by FilterFragment.showError, so an earlier failure in
        // FilterPreviewLoader skips the thumbnail setup.
        if (owner.hasError) return
        // A completion handler may run on the IO thread that finished the job, and views must be
        // touched on the UI thread.
        owner.requireActivity().runOnUiThread {
            scrollToColorMode(owner)
        }
    }

    internal fun scrollToColorMode(self: FilterFragment) {
        try {
            var colorMode = ColorMode()
            // The call fills the passed ColorMode object; a false result leaves nothing usable to
            // read.
            if (!LibHelper.imageGetColorModeAktPage(colorMode)) {
                FilterFragment.showError(
                    self,
                    self.getString(R.string.error_loading_page),
                    "FragmentFilter getColorModeAktPage(" + colorMode + ") failed"
                )
                return
            }
            // This value is stored on the fragment before the adapter is built, and the adapter is
            // built from it.
            self.colorMode = colorMode.mColorMode

            // Create adapter
            var adapter = FilterThumbnailAdapter(FilterSelectionListener(self), self.colorMode)

            // Set adapter
            self.binding!!.recyclerView.adapter = adapter

            // Find the filter matching the current color mode and scroll to it
            var filter = adapter.filters.find { it.position == self.colorMode }
            var filterIndex = adapter.filters.indexOf(filter)
            self.binding!!.recyclerView.smoothScrollToPosition(filterIndex)
        } catch (e: Exception) {
            FilterFragment.showError(
                self,
                self.getString(R.string.error_loading_page),
                "FragmentFilter setupThumbnailView() Exception on UI Thread: $e"
            )
        }
    }
}
