/*
 * Loads the current page into the cropping view in three steps, stopping at the first that fails:
 * LibHelper.imageStoreAktToOrgCut, then LibHelper.imageLoadOrg, then the binding's
 * image.requestImage. Each failure is handled the same way. It sets owner.cropStarted, then
 * launches showErrorAndLeaveCropping on a new MainScope with the page-loading error text and a log
 * message that names the failed step.
 */
package de.dalrerex.sdk.ui

import CyvaBex.coroutines.showErrorAndLeaveCropping
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

internal class CropPageLoader(private val owner: PageCroppingFragment) {

    suspend fun load() {
        if (!LibHelper.imageStoreAktToOrgCut()) {
            val message = owner.getString(R.string.error_loading_page)
            // cropStarted is set before the launch, so it is already true when
            // showErrorAndLeaveCropping runs on the main thread.
            owner.cropStarted = true
            MainScope().launch {
                showErrorAndLeaveCropping(
                    owner,
                    message,
                    "FragmentPageCropping storeAktToOrgCut() failed"
                )
            }
            return
        }
        if (!LibHelper.imageLoadOrg()) {
            val message = owner.getString(R.string.error_loading_page)
            owner.cropStarted = true
            MainScope().launch {
                showErrorAndLeaveCropping(
                    owner,
                    message,
                    "FragmentPageCropping ImageManager.loadOrg() failed"
                )
            }
            return
        }
        // The binding is force-unwrapped, so the fragment's view must still exist here; a null
        // binding throws instead of reaching the error path.
        if (!owner.getBinding()!!.image.requestImage()) {
            val message = owner.getString(R.string.error_loading_page)
            owner.cropStarted = true
            MainScope().launch {
                showErrorAndLeaveCropping(
                    owner,
                    message,
                    "FragmentPageCropping cropimage.loadImage() failed"
                )
            }
            return
        }
    }
}
