/*
 * Decodes queued camera frames one at a time on a single background thread, crops each by the
 * corner window queued for it and converts the result with the current filter. start must run
 * first, because it creates both lists and launches the thread that runs processBatch. Producers
 * then call addBatchElement and addRauten, and the loop pairs the two list heads by position.
 * Every pair is decoded through LibHelper, cropped and converted through ImageManager, and then
 * removed whether it succeeded or not. Each failed stage adds one to errorCount.
 */
package de.dalrerex.sdk.ui

import CyvaBex.coroutines.CameraFrame
import CyvaBex.coroutines.PointQuad
import java.util.concurrent.Semaphore

/**
 * BatchWorker:
 * Processes the queued camera images on a single background thread.
 * Access to the queues is guarded by a semaphore.
 */
object BatchWorker: WorkerBase() {
    /**
     * With one permit this works as a mutex, and the worker holds it for the whole decode and crop
     * of a pair, so the add methods block until that pair is finished.
     */
    private val semaphore: Semaphore = Semaphore(1)
    /**
     * Goes up by one for each failed stage or caught exception; nothing here resets it.
     */
    internal var errorCount = 0

    /**
     * Created in start; reading these before start throws UninitializedPropertyAccessException.
     */
    lateinit var mBatchElements: ArrayList<CameraFrame>
    lateinit var mRautenElements: ArrayList<Array<PointQuad>>

    private var started: Boolean = false

    @Synchronized
    fun start() {
        // Together with @Synchronized this makes repeated or concurrent calls return without
        // creating a second pair of lists or a second thread.
        if (started)
            return

        // The lists are assigned before the thread starts, so processBatch never reads an
        // uninitialized lateinit.
        mBatchElements = ArrayList()
        mRautenElements = ArrayList()
        // Start batch worker thread
        Thread({
            processBatch()
        }).start()

        started = true
    }

    // Queues a captured image; processBatch pairs it with the corner window queued for it.
    fun addBatchElement(element: CameraFrame) {
        semaphore.acquire()
        try {
            mBatchElements.add(element)
        } finally {
            semaphore.release()
        }
    }

    // Queues the corner window copied for one capture.
    fun addRauten(rauten: Array<PointQuad>) {
        semaphore.acquire()
        try {
            mRautenElements.add(rauten)
        } finally {
            semaphore.release()
        }
    }

    /**
     * The mIsRunning check makes a second call return at once, so only one loop drains the lists;
     * the loop ends once mShouldState becomes SHOULD_STOP.
     */
    fun processBatch() {
        if (mIsRunning)
            return

        mIsRunning = true

        while (mShouldState != WorkerBase.ThreadShouldState.SHOULD_STOP) {
            try {
                semaphore.acquire()
                // only process when both queues hold an element
                if (mBatchElements.size != 0 && mRautenElements.size != 0) {

                    // Pairing is by arrival order: the nth frame added is cut with the nth corner
                    // window added, so the two add calls must be made in matching order.
                    val batchItem = mBatchElements[0]
                    val raute = mRautenElements[0]

                    try {
                        // A 1920x1080 frame gives true; a square frame counts as portrait.
                        var isLandscape = batchItem.width > batchItem.height

                        val planes = batchItem.cameraPixelBuffer.planes

                        // Only the first plane is handed to the loader, with remaining as its byte
                        // count from the buffer's current position.
                        val plane = planes[0]
                        val imageSrc = plane.buffer

                        val remaining = imageSrc.remaining()

                        val width = batchItem.width
                        val height = batchItem.height

                        var success = LibHelper.imageLoadOrgJPEGCamera(
                            imageSrc,
                            remaining,
                            width,
                            height,
                            isLandscape
                        )

                        batchItem.cameraPixelBuffer.close()

                        // Each step runs only if the one before it succeeded, so a single failure
                        // adds exactly one to errorCount.
                        if (success) {
                            ImageManager.recalcCliping()
                            success = ImageManager.cutFromRautes(raute)

                            if (success) {
                                success = LibHelper.imageConvert(ImageManager.filter)

                                if (!success) {
                                    errorCount++;
                                }

                            } else {
                                errorCount++;

                            }

                        } else {
                            errorCount++;
                        }


                    } catch (ex: Exception) {
                        Logger.error("WorkerBatch Place 1 Exception: ${ex.message}")
                        errorCount++;

                    }
                    try
                    {
                        // The pair is dropped even after a failure, so a bad frame is not retried
                        // and does not hold back later pairs.
                        mBatchElements.remove(batchItem)
                        mRautenElements.remove(raute)
                    }
                    catch (ex: Exception)
                    {
                        Logger.error("WorkerBatch Place 2 Exception: ${ex.message}")
                        errorCount++;

                    }
                }
            } catch (ex: Exception) {
                Logger.error("WorkerBatch Place 3 Exception: ${ex.message}")
                errorCount++;


            } finally {
                // Releasing in finally keeps the add methods from blocking forever after an
                // exception.
                semaphore.release()
            }

            // Small break
            Thread.sleep(100)
        }

        mIsRunning = false;
    }
}
