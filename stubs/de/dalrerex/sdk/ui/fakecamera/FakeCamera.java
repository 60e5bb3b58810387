// Stand-in for the camera device under the Robolectric host (test-only, not part of the library):
// the fake back camera's registration with Robolectric's CameraManager, its characteristics, the
// scene it films and the state its shadows share.
package de.dalrerex.sdk.ui.fakecamera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.util.Size;
import android.view.Surface;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * The fake back camera (sensor orientation 90, FULL, autofocus, a flash unit), registered with
 * Robolectric's CameraManager by {@link FakeCameraApplication} before every test.
 *
 * <ul>
 *   <li>{@link #scene}: what the camera films (default {@link FakeScene#defaultPage()}); may be
 *       changed at any time, the next frame shows it.
 *   <li>{@link #uninstall(Context)}: a device without a camera (call before the screen starts
 *       CameraX).
 *   <li>{@link #reset()}: stops the sensor threads (the application calls it for each test).
 * </ul>
 */
public final class FakeCamera {
  private FakeCamera() {}

  public static final String CAMERA_ID = "0";
  /** Sizes offered for every format (sensor orientation, landscape). */
  static final Size[] SIZES = {new Size(1920, 1080), new Size(1600, 1200), new Size(1280, 720), new Size(640, 480), new Size(320, 240), new Size(176, 144)};
  /** Whether the camera has a flash unit (CameraInfo.hasFlashUnit, flash modes, torch). */
  static final boolean HAS_FLASH = true;
  /** About 30 frames per second. */
  static final long FRAME_INTERVAL_MS = 33;
  /** The system features a phone with this camera declares (and one without it lacks). */
  private static final String[] FEATURES = {
      PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA_ANY, PackageManager.FEATURE_CAMERA_AUTOFOCUS};

  /** What the camera films, in sensor orientation. */
  public static volatile FakeScene scene = FakeScene.defaultPage();

  /** Surface -> reader (Surface has identity equals/hashCode). */
  static final Map<Surface, ShadowFakeImageReader> READERS = new ConcurrentHashMap<>();
  static final Set<ShadowFakeCaptureSession> LIVE_SESSIONS = ConcurrentHashMap.newKeySet();
  private static final AtomicLong timestamp = new AtomicLong(1_000_000_000L);
  private static final AtomicLong frameNumber = new AtomicLong();

  static long nextTimestamp() {
    return timestamp.addAndGet(FRAME_INTERVAL_MS * 1_000_000L);
  }

  static long nextFrameNumber() {
    return frameNumber.getAndIncrement();
  }

  /**
   * A Surface without a native object whose isValid() is true until release(), in both graphics
   * modes. CameraX's SurfaceRequest.provideSurface rejects an invalid Surface (RESULT_INVALID_SURFACE),
   * and under NATIVE graphics a plain new Surface() (or one from a SurfaceTexture) is invalid.
   */
  static Surface newValidSurface() {
    return new StandInSurface();
  }

  static final class StandInSurface extends Surface {
    private volatile boolean released;
    /** The scene of the last frame the sensor sent here (the preview's Surface); null before. */
    volatile FakeScene shown;

    @Override
    public boolean isValid() {
      return !released;
    }

    @Override
    public void release() {
      released = true;
      super.release();
    }
  }

  static void log(String s) {
    System.out.println("FakeCamera: " + s);
  }

  /** Whether the back camera is registered with Robolectric's CameraManager. */
  public static boolean isInstalled(Context context) {
    try {
      return Arrays.asList(cameraManager(context).getCameraIdList()).contains(CAMERA_ID);
    } catch (Exception e) {
      return false;
    }
  }

  /** Registers the back camera and the camera system features (idempotent). */
  public static void install(Context context) {
    if (!isInstalled(context)) Shadows.shadowOf(cameraManager(context)).addCamera(CAMERA_ID, characteristics());
    setFeatures(context, true);
  }

  /**
   * Makes the device one without a camera: removes the back camera from Robolectric's
   * CameraManager and clears the camera system features (idempotent). Call it in the test before
   * the camera screen (CameraX) starts; Robolectric's reset between tests and the application of
   * the next test bring the camera back.
   */
  public static void uninstall(Context context) {
    if (isInstalled(context)) Shadows.shadowOf(cameraManager(context)).removeCamera(CAMERA_ID);
    setFeatures(context, false);
  }

  private static void setFeatures(Context context, boolean present) {
    ShadowPackageManager pm = Shadows.shadowOf(context.getPackageManager());
    for (String f : FEATURES) pm.setSystemFeature(f, present);
  }

  private static CameraManager cameraManager(Context context) {
    return (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
  }

  /** Stops every sensor thread, forgets the readers and restores the default scene. */
  public static void reset() {
    for (ShadowFakeCaptureSession s : LIVE_SESSIONS.toArray(new ShadowFakeCaptureSession[0])) s.stopSensor();
    LIVE_SESSIONS.clear();
    READERS.clear();
    scene = FakeScene.defaultPage();
  }

  static CameraCharacteristics characteristics() {
    CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
    ShadowCameraCharacteristics sc = Shadow.extract(chars);
    sc.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
    sc.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
    sc.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
    sc.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[] {CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
    sc.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 1920, 1080));
    // 3A: what CameraX's FocusMeteringControl needs to accept AF/AE/AWB points
    sc.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {
        CameraMetadata.CONTROL_AF_MODE_OFF, CameraMetadata.CONTROL_AF_MODE_AUTO,
        CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO});
    sc.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, HAS_FLASH
        ? new int[] {CameraMetadata.CONTROL_AE_MODE_OFF, CameraMetadata.CONTROL_AE_MODE_ON,
            CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH, CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH}
        : new int[] {CameraMetadata.CONTROL_AE_MODE_OFF, CameraMetadata.CONTROL_AE_MODE_ON});
    sc.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[] {CameraMetadata.CONTROL_AWB_MODE_OFF, CameraMetadata.CONTROL_AWB_MODE_AUTO});
    sc.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
    sc.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
    sc.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB, 1);
    sc.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
    sc.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, HAS_FLASH);
    // internal (HAL) format codes: YUV_420_888=0x23, BLOB(JPEG)=0x21, IMPLEMENTATION_DEFINED(PRIVATE)=0x22
    StreamConfigurationMapBuilder b = StreamConfigurationMapBuilder.newBuilder();
    for (int fmt : new int[] {0x23, 0x21, 0x22}) for (Size s : SIZES) b.addOutputSize(fmt, s);
    sc.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, b.build());
    return chars;
  }
}
