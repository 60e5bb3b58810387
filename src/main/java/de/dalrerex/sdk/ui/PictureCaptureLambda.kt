/*
 * Runs one capture attempt for the scan fragment. The fragment's focusLocked flag and
 * ImageManager.captureStatus decide whether this run defers, stops early or claims the capture. A
 * claiming run starts BatchWorker, hands it the copied Rauten and waits for focus and exposure,
 * optionally runs a centre autofocus, then takes the picture. The success callback updates the UI
 * and passes the frame to BatchWorker, then either rearms capture for the next page or finishes
 * the scan. Every failure path shows an error dialog and then calls resetCaptureState.
 */
package de.dalrerex.sdk.ui

import android.view.View
import androidx.camera.core.DisplayOrientedMeteringPointFactory
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.concurrent.futures.await
import CyvaBex.coroutines.CameraFrame
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class PictureCaptureLambda(private val resetPending: Boolean, private val scanner: ScanFragment) {

    suspend fun run() {

        try {
            LibHelper.imageCancelCalcCliping()

            // With resetPending set, any earlier lock is dropped so this run proceeds instead of
            // deferring.
            if (this.resetPending) {
                scanner.focusLocked = false
            }

            // A locked focus means another run already claimed the camera, so this run only asks
            // the fragment to schedule a capture.
            if (scanner.focusLocked) {
                scanner.scheduleCapture()
                return
            }

            scanner.focusLocked = true

            // The comparison relies on enum order: any status at or after TAKE_PICTURE means a
            // picture is already under way. This returns with focusLocked still set.
            if (ImageManager.captureStatus.ordinal >= ImageManager.CaptureStatus.TAKE_PICTURE.ordinal) {
                return
            }

            ImageManager.captureStatus = ImageManager.CaptureStatus.TAKE_PICTURE
            BatchWorker.start()

            // The copy is taken and ImageManager's store cleared in one call, so these Rauten go
            // to BatchWorker only once.
            val copy = ImageManager.copyAndClearRautes()
            BatchWorker.addRauten(copy)

            // Waiting runs on Dispatchers.Default, and run resumes on its original context once
            // focus and exposure are ready.
            withContext(Dispatchers.Default) {
                scanner.waitForFocusAndAe()
            }

            if (ActivityDalrerex.documentScannerConfiguration.preCaptureFocus) {
                val meteringPointFactory = DisplayOrientedMeteringPointFactory(
                    scanner.binding!!.previewView.display,
                    scanner.mCamera!!.cameraInfo,
                    scanner.binding!!.previewView.width.toFloat(),
                    scanner.binding!!.previewView.height.toFloat()
                )

                // The metering point is the preview's centre: a 1080x1920 view gives (540, 960) in
                // view coordinates, which the factory maps onto the camera.
                val x =
                    scanner.binding!!.previewView.width / 2;
                val y = scanner.binding!!.previewView.height / 2;

                val meteringPoint = meteringPointFactory.createPoint(
                    x.toFloat(),
                    y.toFloat()
                )
                val focusAction =
                    FocusMeteringAction.Builder(meteringPoint).build()

                scanner.showFocusToastOnUi()

                // await suspends until focus and metering complete; its result is not inspected. A
                // failed future throws into the outer catch, which aborts the capture.
                val future = scanner.mCamera!!.cameraControl.startFocusAndMetering(focusAction)
                // Warten, bis Autofokus fertig ist
                future.await()
            }

            // The callback runs on mCameraExecutor rather than the main thread, which is why the
            // view changes below are posted with runOnUiThread.
            scanner.imageCapture!!.takePicture(
                scanner.mCameraExecutor,
                object : ImageCapture.OnImageCapturedCallback() {

                    override fun onCaptureSuccess(image: ImageProxy) {
                        super.onCaptureSuccess(image)
                        var handedOn = false

                        try {
                            scanner.requireActivity().runOnUiThread {
                                if (ActivityDalrerex.documentScannerConfiguration.multiPage) {
                                    // In multi-page mode the badge counts captured pages, and the
                                    // container becomes visible once that count is above zero.
                                    scanner.badge!!.number = scanner.badge!!.number + 1
                                    scanner.binding!!.container.visibility =
                                        if (scanner.badge!!.number > 0) View.VISIBLE else View.INVISIBLE
                                }

                                scanner.hideFocusToastOnUi()
                                scanner.flashShutter()
                                scanner.polygonOverlay!!.clear()
                            }

                            // The ImageProxy is passed on to BatchWorker; this callback closes it
                            // only when it fails before that.
                            ImageManager.setImageSize(image.width, image.height)

                            BatchWorker.addBatchElement(CameraFrame(image, image.height, image.width))
                            handedOn = true

                            // In multi-page mode, clearing captureInProgress and setting the
                            // status to UNGUELTIG lets the next page pass the status check above.
                            // Dropping all pending main-handler messages before scheduleFocusReset
                            // leaves only that reset queued.
                            if (ActivityDalrerex.documentScannerConfiguration.multiPage) {
                                scanner.captureInProgress = false
                                ImageManager.captureStatus = ImageManager.CaptureStatus.UNGUELTIG

                                scanner.mainHandler.removeCallbacksAndMessages(null)
                                scanner.scheduleFocusReset()
                            } else {
                                // In single-page mode the scan ends here, with finishScan launched
                                // in the fragment's mainScope.
                                scanner.mainScope.async {
                                    scanner.finishScan()
                                }
                            }
                        } catch (e: Exception) {
                            // An image not yet handed to BatchWorker is closed here.
                            if (!handedOn) image.close()
                            val context = scanner.context
                            val errorIntro = context?.getString(R.string.error_capture_try_again)
                            val errorDetails = "FragmentScan onCaptureSuccess Exception: ${e.message}"
                            runBlocking {
                                showErrorDialog(
                                    context,
                                    errorDetails,
                                    errorIntro
                                )
                            }
                            // The capture state is reset only after the blocking error dialog call
                            // returns.
                            scanner.resetCaptureState()
                        }
                    }

                    override fun onError(error: ImageCaptureException) {
                        val context = scanner.context
                        val errorIntro = context?.getString(R.string.error_capture_try_again)
                        val errorDetails = "FragmentScan OnImageCapturedCallback onError Code: ${error.imageCaptureError} Message: ${error.message}"
                        runBlocking {
                            showErrorDialog(
                                context,
                                errorDetails,
                                errorIntro
                            )
                        }
                        scanner.resetCaptureState()
                    }
                })
        } catch (e: Exception) {
            val context = scanner.context
            val errorIntro = context?.getString(R.string.error_capture_try_again)
            val errorDetails = "FragmentScan takePicture Exception: ${e.message}"

            // The dialog call is awaited, so resetCaptureState runs only after showErrorDialog has
            // returned.
            GlobalScope.async {
                showErrorDialog(
                    context,
                    errorDetails,
                    errorIntro
                )
            }.await()

            scanner.resetCaptureState()
        }
    }
}
