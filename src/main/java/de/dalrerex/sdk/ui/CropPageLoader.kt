package de.dalrerex.sdk.ui

import de.dalrerex.sdk.ui.CyvaBex.coroutines.ClearFragmentSuspend
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Loads the page into the crop view in three ordered steps and stops at the first failure.
 */
internal class CropPageLoader(private val owner: PageCroppingFragment) {

    suspend fun load() {
        if (!ImageManager.imageStoreAktToOrgCut()) {
            val message = owner.getString(R.string.error_loading_page)
            owner.cropStarted = true
            // A fresh main-thread scope that the fragment does not cancel, so the clear still
            // runs.
            MainScope().launch {
                ClearFragmentSuspend(
                    owner,
                    message,
                    "FragmentPageCropping storeAktToOrgCut() failed"
                )
            }
            return
        }
        if (!ImageManager.imageLoadOrg()) {
            val message = owner.getString(R.string.error_loading_page)
            owner.cropStarted = true
            MainScope().launch {
                ClearFragmentSuspend(
                    owner,
                    message,
                    "FragmentPageCropping ImageManager.loadOrg() failed"
                )
            }
            return
        }
        // Throws if the view is already destroyed, and nothing here catches it.
        if (!owner.binding!!.image.loadImage()) {
            val message = owner.getString(R.string.error_loading_page)
            owner.cropStarted = true
            MainScope().launch {
                ClearFragmentSuspend(
                    owner,
                    message,
                    "FragmentPageCropping cropimage.loadImage() failed"
                )
            }
            return
        }
    }
}
