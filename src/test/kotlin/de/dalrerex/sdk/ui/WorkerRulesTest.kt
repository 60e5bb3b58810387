package de.dalrerex.sdk.ui

import CyvaBex.coroutines.CameraFrame
import CyvaBex.coroutines.PointQuad
import androidx.camera.core.ImageProxy
import de.dalrerex.sdk.Document
import de.dalrerex.sdk.ui.WorkerBase.ThreadShouldState
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorkerRulesTest {
    /** A captured still as CameraX hands it on: BatchWorker reads only its first plane. */
    private fun still(jpeg: ByteArray): ImageProxy {
        val plane = object : ImageProxy.PlaneProxy {
            override fun getRowStride() = 0
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(jpeg)
        }
        return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageProxy::class.java)) { _, m, _ ->
            if (m.name == "getPlanes") arrayOf<ImageProxy.PlaneProxy>(plane) else null
        } as ImageProxy
    }

    /** The corner window of one capture: five preview frames, copied and cleared as PictureCaptureLambda does. */
    private fun window(q: PointQuad): Array<PointQuad> {
        repeat(5) { ImageManager.aktRaute = q; ImageManager.addRaute() }
        return ImageManager.copyAndClearRautes()
    }

    // BatchWorker is one object for all tests in the JVM and start starts its loop only once:
    // leave the loop running, as the app does, and no errors counted for the next scan.
    @After fun keepTheLoopRunning() {
        if (!BatchWorker.mIsRunning) thread { BatchWorker.processBatch() }
        BatchWorker.errorCount = 0
    }

    @Test fun eachStillIsCutWithItsOwnCornersAndBadStillsAreCounted() {
        LibHelper.initScanStapel()
        BatchWorker.errorCount = 0
        ImageManager.copyAndClearRautes()
        BatchWorker.start()
        val photo = pageJpeg("p.jpg").readBytes()
        BatchWorker.addRauten(window(quad(10, 10, 156, 208))) // 300x400 px of the 600x800 still
        BatchWorker.addBatchElement(CameraFrame(still(photo), 600, 800))
        BatchWorker.addRauten(window(quad(10, 10, 104, 104)))
        BatchWorker.addBatchElement(CameraFrame(still("no jpeg".toByteArray()), 600, 800))
        BatchWorker.addRauten(ImageManager.copyAndClearRautes()) // no corners: the whole still
        BatchWorker.addBatchElement(CameraFrame(still(photo), 600, 800))
        pumpUntil("batch") { BatchWorker.mBatchElements.isEmpty() }

        assertEquals(2, Document.pageCount())
        assertEquals(1, BatchWorker.errorCount)
        assertEquals(listOf(600, 800), LibHelper.getSizeAktImage().toList())
        LibHelper.imageGoToPage(1, false)
        assertEquals(listOf(300, 400), LibHelper.getSizeAktImage().toList())
    }

    @Test fun stopGivesUpAfterItsRetriesThenStopsTheRunningLoop() {
        BatchWorker.start()
        pumpUntil("loop running") { BatchWorker.mIsRunning }
        assertFalse(BatchWorker.stop(1)) // no retry left while the loop still runs
        assertEquals(ThreadShouldState.SHOULD_STOP, BatchWorker.mShouldState)
        assertTrue(BatchWorker.stop())
        assertFalse(BatchWorker.mIsRunning)
        assertEquals(ThreadShouldState.SHOULD_WAITING, BatchWorker.mShouldState)
    }
}
