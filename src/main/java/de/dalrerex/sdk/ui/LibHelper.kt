/*
 * Declares the JNI entry points of the native imaging library as external functions on one object;
 * each call runs in native code. Several functions take ImageDetectionPoint objects as
 * out-parameters that the native side fills, as ImageManager relies on when it reads corners after
 * the call. Logger routes all its messages through writeTrace with a numeric level.
 */
package de.dalrerex.sdk.ui

import androidx.annotation.Keep
import java.nio.ByteBuffer

@Keep
object LibHelper
{
    // ImageManager passes the corners as image pixel coordinates in quad index order 0 to 3.
    external fun imageCut(x1: Int, y1: Int, x2: Int, y2: Int,
                          x3: Int, y3: Int, x4: Int, y4: Int): Boolean
    // ImageManager passes true for bStartPaperDetection and takes the four filled points as the
    // new aktRaute.
    external fun imageLoadAndCalcClipingColor(
        newImage: ByteBuffer,
        cameraNumber: Int,
        rotatePreview: Int,
        Pt1Clip: ImageDetectionPoint,
        Pt2Clip: ImageDetectionPoint,
        Pt3Clip: ImageDetectionPoint,
        Pt4Clip: ImageDetectionPoint,
        bStartPaperDetection: Boolean): Boolean
    external fun imageLoadOrgJPEGCamera(
        data: ByteBuffer,
        size: Int,
        width: Int,
        height: Int,
        bSwappedDimensions: Boolean): Boolean
    // ImageManager sets armv7 when the device lists no 64-bit ABI.
    external fun imageLoadOrgJPEGFile(
        data: ByteArray,
        armv7: Boolean): Boolean
    external fun imageCalcCliping(Pt1Clip: ImageDetectionPoint,
                                  Pt2Clip: ImageDetectionPoint,
                                  Pt3Clip: ImageDetectionPoint,
                                  Pt4Clip: ImageDetectionPoint): Boolean
    external fun imageCancelCalcCliping()
    external fun imageConvert(mode: Int): Boolean

    external fun writeAktImagePageLocalFile(path: String): Boolean //path: Speicherort der Bilddatei
    external fun imageNAktPage(): Int

    external fun imageGoToPage(page: Int, ignoreSamePage: Boolean): Boolean
    external fun imageRemovePage(page: Int): Boolean
    external fun imageRotate(direction: Int): Boolean
    external fun imageFreeAllScannedPages()
    external  fun libLoadPreviewImage(): Boolean
    external  fun libGetFilterPreviewImage (filter:  Int):String
    external fun imageStoreAktToOrgCut(): Boolean

    external fun imageGetColorModeAktPage(colorMode: ColorMode): Boolean
    external fun initScanStapel(): Boolean
    external fun readDeviceConfig(deviceConfig: DeviceConfig): Boolean
    external fun writeDeviceConfig(bAutomatischAusloesen: Boolean): Boolean

    // traceLevel takes the numeric level of a Logger.TraceLevel entry.
    external fun writeTrace(traceLevel: Int, message:  String)
    external fun imageMovePage(nSrcPage: Int, nDestPage: Int): Boolean

    external fun getStampJPG(nPage :Int) : ByteArray

    external fun imageLoadOrg(): Boolean

    external fun getAktDokuPagePath(page:Int) : String

    external fun imageLoadAktPageColorMode (filter: Int, direction: Byte) : Boolean
    external fun imageGetCornerPoints(direction: Int,
                                      Pt1: ImageDetectionPoint,
                                      Pt2: ImageDetectionPoint,
                                      Pt3: ImageDetectionPoint,
                                      Pt4: ImageDetectionPoint): Boolean
    // ImageManager reads the width at index 0 and the height at index 1.
    external fun getSizeAktImage():IntArray
    // Returned as Any; ImageManager casts it to an array of JPEG bytes and the original width and
    // height.
    external fun imageAktImageJPG(maxWidth: Int, maxHeight: Int): Any


}
