/*
 * Prepares the filter preview by storing the current page with imageStoreAktToOrgCut and then
 * loading the preview image. The first failure, or any exception, is reported through
 * FilterFragment.showError. That sets hasError, so the scroller that runs after this job skips
 * building the thumbnails.
 */
package de.dalrerex.sdk.ui

internal class FilterPreviewLoader(private val owner: FilterFragment) {

    suspend fun load() {
        try {
            if (!LibHelper.imageStoreAktToOrgCut()) {
                FilterFragment.showError(
                    owner,
                    owner.getString(R.string.error_loading_page),
                    "FragmentFilter storeAktToOrgCut() failed"
                )
                return
            }
            if (!LibHelper.libLoadPreviewImage()) {
                FilterFragment.showError(
                    owner,
                    owner.getString(R.string.error_loading_page),
                    "FragmentFilter loadPreviewImage() failed"
                )
                return
            }
        } catch (e: Exception) {
            FilterFragment.showError(
                owner,
                owner.getString(R.string.error_loading_page),
                "FragmentFilter setupThumbnailView Exception in CoroutineScope: $e"
            )
        }
    }
}
