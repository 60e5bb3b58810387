// Stand-in for the maker's native image engine, which can't be had; used only under the
// Robolectric host. Gives Java bodies to LibHelper's external functions; StandInEngine does the work.
package de.dalrerex.sdk.ui;

import android.util.Log;
import java.io.*;
import java.nio.ByteBuffer;
import java.util.Properties;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(className = "de.dalrerex.sdk.ui.LibHelper", isInAndroidSdk = false)
public class ShadowLibHelper {
    private static final String CONFIG_FILE = "dalrerex_device.cfg";
    private static final String AUTO_RELEASE = "automaticRelease";

    @Resetter
    public static void reset() {
        StandInEngine.reset();
    }

    private static boolean fill(int[] xy, ImageDetectionPoint... points) {
        if (xy == null) return false;
        for (int i = 0; i < 4; i++) points[i].setValue(xy[2 * i], xy[2 * i + 1]);
        return true;
    }

    // ---- the scan stack
    @Implementation protected boolean initScanStapel() { return StandInEngine.initStack(); }
    @Implementation protected void imageFreeAllScannedPages() { StandInEngine.freeAll(); }
    @Implementation protected int imageNAktPage() { return StandInEngine.currentPage(); }
    @Implementation protected boolean imageGoToPage(int page, boolean ignoreSamePage) { return StandInEngine.goToPage(page, ignoreSamePage); }
    @Implementation protected boolean imageRemovePage(int page) { return StandInEngine.removePage(page); }
    @Implementation protected boolean imageMovePage(int nSrcPage, int nDestPage) { return StandInEngine.movePage(nSrcPage, nDestPage); }
    @Implementation protected boolean imageStoreAktToOrgCut() { return StandInEngine.storeCurrent(); }
    @Implementation protected boolean imageLoadOrg() { return StandInEngine.loadOriginal(); }

    // ---- loading
    @Implementation protected boolean imageLoadOrgJPEGFile(byte[] data, boolean armv7) { return StandInEngine.loadFile(data); }

    @Implementation
    protected boolean imageLoadOrgJPEGCamera(ByteBuffer data, int size, int width, int height, boolean bSwappedDimensions) {
        return StandInEngine.loadCamera(data, size, width, height);
    }

    // ---- detection (points are filled in place)
    @Implementation
    protected boolean imageCalcCliping(ImageDetectionPoint p1, ImageDetectionPoint p2, ImageDetectionPoint p3, ImageDetectionPoint p4) {
        return fill(StandInEngine.detectInWorkingImage(), p1, p2, p3, p4);
    }

    @Implementation
    protected boolean imageLoadAndCalcClipingColor(ByteBuffer newImage, int cameraNumber, int rotatePreview,
            ImageDetectionPoint p1, ImageDetectionPoint p2, ImageDetectionPoint p3, ImageDetectionPoint p4,
            boolean bStartPaperDetection) {
        // cameraNumber carries the length of the luminance plane
        return fill(StandInEngine.detectInPreview(newImage, cameraNumber, rotatePreview), p1, p2, p3, p4);
    }

    @Implementation protected void imageCancelCalcCliping() {} // detection runs synchronously: nothing to cancel

    @Implementation
    protected boolean imageGetCornerPoints(int direction, ImageDetectionPoint p1, ImageDetectionPoint p2,
            ImageDetectionPoint p3, ImageDetectionPoint p4) {
        return fill(StandInEngine.cornerPoints(direction), p1, p2, p3, p4);
    }

    // ---- cutting, colour modes, rotation
    @Implementation
    protected boolean imageCut(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        return StandInEngine.cut(new int[] {x1, y1, x2, y2, x3, y3, x4, y4});
    }

    @Implementation protected boolean imageConvert(int mode) { return StandInEngine.convert(mode); }
    @Implementation protected boolean imageLoadAktPageColorMode(int filter, byte direction) { return StandInEngine.loadColorMode(filter, direction); }
    @Implementation protected boolean imageRotate(int direction) { return StandInEngine.rotatePage(direction); }

    @Implementation
    protected boolean imageGetColorModeAktPage(ColorMode colorMode) {
        int[] modeAndDirection = StandInEngine.colorMode();
        if (modeAndDirection == null) return false;
        colorMode.setValues(modeAndDirection[0], 0, 0, (byte) modeAndDirection[1]);
        return true;
    }

    // ---- images out
    @Implementation protected int[] getSizeAktImage() { return StandInEngine.workingSize(); }
    @Implementation protected Object imageAktImageJPG(int maxWidth, int maxHeight) { return StandInEngine.workingJpeg(maxWidth, maxHeight); }
    @Implementation protected byte[] getStampJPG(int nPage) { return StandInEngine.stamp(nPage); }
    @Implementation protected boolean libLoadPreviewImage() { return StandInEngine.loadPreview(); }
    @Implementation protected String libGetFilterPreviewImage(int filter) { return StandInEngine.filterPreview(filter); }

    // ---- device configuration and trace
    private static File configFile() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        return app == null ? null : new File(app.getFilesDir(), CONFIG_FILE);
    }

    @Implementation
    protected boolean readDeviceConfig(DeviceConfig deviceConfig) {
        File file = configFile();
        if (file == null || !file.exists()) return true; // nothing saved yet: the defaults stay
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (IOException e) {
            return false;
        }
        deviceConfig.setValues(Boolean.parseBoolean(props.getProperty(AUTO_RELEASE, "true")));
        return true;
    }

    @Implementation
    protected boolean writeDeviceConfig(boolean bAutomatischAusloesen) {
        Properties props = new Properties();
        props.setProperty(AUTO_RELEASE, Boolean.toString(bAutomatischAusloesen));
        File file = configFile();
        if (file == null) return false;
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, "Dalrerex device configuration");
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    protected void writeTrace(int traceLevel, String message) {
        int priority = traceLevel <= 4 ? Log.ERROR : traceLevel <= 13 ? Log.WARN : Log.DEBUG;
        Log.println(priority, "DalrerexSDK", "[DalrerexTrace " + traceLevel + "] " + message);
    }
}
