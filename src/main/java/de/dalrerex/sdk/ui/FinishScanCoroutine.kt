/*
 * Sets the capture status, clears the overlay and shows a progress dialog while
 * WaitForElementsLambda runs. It then shows a dialog with the batch error count, if any, resets
 * that count and replaces the current fragment with EditImageFragment on the back stack. Any
 * exception hides the dialog and shows a page-loading error instead.
 */
package de.dalrerex.sdk.ui

import CyvaBex.coroutines.WaitForElementsLambda
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

suspend fun ScanFragment.finishScan() {
    var s: String?
    var progressDialog: ProgressDialogHelper? = null
    try {
        ImageManager.captureStatus = ImageManager.CaptureStatus.TAKE_PICTURE
        polygonOverlay!!.clear()
        progressDialog = ProgressDialogHelper(
            requireActivity(),
            getString(R.string.processing_pages),
            true
        )
        progressDialog.show(requireActivity())
        // Awaiting here keeps the dialog up until the wait finishes.
        GlobalScope.async { WaitForElementsLambda().invoke(this) }.await()
        progressDialog.hide(requireActivity())
        if (BatchWorker.errorCount > 0) {
            val ctx = context
            // The plural form follows errorCount, so 1 picks the singular string; s stays null
            // without a context.
            s = ctx?.resources?.getQuantityString(
                R.plurals.error_batchscan_with_count,
                BatchWorker.errorCount,
                BatchWorker.errorCount
            )
            val msg = "FragmentScan finishScan() WorkerBatch had " + BatchWorker.errorCount + " errors"
            GlobalScope.async { showErrorDialog(ctx, msg, s) }.await()
        }

        // Resetting here lets the next batch count from zero.
        BatchWorker.errorCount = 0
        val transaction = parentFragmentManager.beginTransaction()
        transaction.setReorderingAllowed(true)

        transaction.replace(
            R.id.fragment_container_view, EditImageFragment::class.java,
            null, null
        )
        transaction.addToBackStack(null)

        // Commit the transaction
        transaction.commit()
    } catch (exc: Exception) {
        // progressDialog is still null if the failure came before it was created.
        progressDialog?.hide(requireActivity())
        val ctx = context
        val errorText = ctx?.resources?.getString(R.string.error_loading_page)
        s = "FragmentScan finishScan Exception: " + exc.message
        GlobalScope.async {
            showErrorDialog(
                ctx,
                s,
                errorText
            )
        }.await()
    }
}
