// Stand-in for the camera device under the Robolectric host (test-only, not part of the library):
// android.media.ImageReader without native code, fed by the fake capture session.
package de.dalrerex.sdk.ui.fakecamera;

import android.graphics.PixelFormat;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * ImageReader without native code: its Surface is a plain Java object the fake capture session
 * recognises, and "queued buffers" are FakeImages. Replaces both of Robolectric's ImageReader
 * shadows (LEGACY and NATIVE graphics) for every test.
 *
 * <p>Only nativeGetSurface/nativeClose and the two acquire methods are replaced; every other native
 * method is Robolectric's default no-op (this shadow, unlike ShadowNativeImageReader, does not
 * call natives), and the real constructor, acquireLatestImage, setOnImageAvailableListener*,
 * getSurface, close, getWidth/... run unchanged on top of them.
 *
 * <p>An RGBA_8888 reader is no camera's: Robolectric's HardwareRenderer draws into one to make
 * hardware bitmaps (view transitions make them), so it keeps the real ImageReader and its natives.
 */
@Implements(value = ImageReader.class, isInAndroidSdk = false)
public class ShadowFakeImageReader {
  private static boolean nativesReady;
  private boolean camera;
  @RealObject private ImageReader reader;
  private final Object lock = new Object();
  private final ArrayDeque<FakeImage> queued = new ArrayDeque<>();
  private final Set<FakeImage> acquired = new HashSet<>();
  private boolean closed;
  private Surface surface;

  /** The real ImageReader's native method, as Robolectric binds it. */
  private <T> T real(String name, ClassParameter<?>... args) {
    return ReflectionHelpers.callInstanceMethod(reader, "$$robo$$" + name + "$nativeBinding", args);
  }

  @Implementation
  protected void nativeInit(Object weakSelf, int w, int h, int maxImages, long usage, int halFormat, int dataSpace) {
    camera = reader.getImageFormat() != PixelFormat.RGBA_8888;
    if (camera) return;
    synchronized (ShadowFakeImageReader.class) {
      if (!nativesReady) ReflectionHelpers.callStaticMethod(ImageReader.class, "$$robo$$nativeClassInit$nativeBinding");
      nativesReady = true;
    }
    real("nativeInit", ClassParameter.from(Object.class, weakSelf), ClassParameter.from(int.class, w),
        ClassParameter.from(int.class, h), ClassParameter.from(int.class, maxImages), ClassParameter.from(long.class, usage),
        ClassParameter.from(int.class, halFormat), ClassParameter.from(int.class, dataSpace));
  }

  @Implementation
  protected int nativeImageSetup(Image image) {
    return camera ? 0 : real("nativeImageSetup", ClassParameter.from(Image.class, image));
  }

  @Implementation
  protected void nativeReleaseImage(Image image) {
    if (!camera) real("nativeReleaseImage", ClassParameter.from(Image.class, image));
  }

  /** Called once by the real constructor; the Surface is what CameraX hands to the camera. */
  @Implementation
  protected Surface nativeGetSurface() {
    if (!camera) return real("nativeGetSurface");
    surface = FakeCamera.newValidSurface();
    FakeCamera.READERS.put(surface, this);
    return surface;
  }

  @Implementation
  protected void nativeClose() {
    if (!camera) { real("nativeClose"); return; }
    synchronized (lock) {
      closed = true;
      queued.clear();
      acquired.clear();
    }
    if (surface != null) FakeCamera.READERS.remove(surface);
  }

  @Implementation
  protected Image acquireNextImage() {
    if (!camera) return reflector(Real.class, reader).acquireNextImage();
    synchronized (lock) {
      if (closed) throw new IllegalStateException("ImageReader is closed");
      if (acquired.size() >= reader.getMaxImages()) {
        throw new IllegalStateException(String.format(
            "maxImages (%d) has already been acquired, call #close before acquiring more.",
            reader.getMaxImages()));
      }
      return takeLocked();
    }
  }

  @Implementation
  protected Image acquireNextImageNoThrowISE() {
    if (!camera) return reflector(Real.class, reader).acquireNextImageNoThrowISE();
    synchronized (lock) {
      if (closed || acquired.size() >= reader.getMaxImages()) return null;
      return takeLocked();
    }
  }

  private Image takeLocked() {
    FakeImage img = queued.pollFirst();
    if (img != null) acquired.add(img);
    return img;
  }

  void released(FakeImage img) {
    synchronized (lock) {
      acquired.remove(img);
    }
  }

  /**
   * The fake camera's output for one capture: queue an image (a full buffer queue drops its oldest
   * queued frame, or this one if the consumer holds them all) and tell the listener as the real
   * ImageReader does from native code (its Handler/Executor).
   */
  void produce(long timestamp, CaptureRequest request, FakeScene scene) {
    Integer jpegOrientation = request.get(CaptureRequest.JPEG_ORIENTATION);
    FakeImage img = FakeImage.render(this, reader.getImageFormat(), reader.getWidth(),
        reader.getHeight(), timestamp, scene, jpegOrientation == null ? 0 : jpegOrientation);
    synchronized (lock) {
      if (closed) return;
      if (queued.size() + acquired.size() >= reader.getMaxImages()) {
        if (queued.isEmpty()) return;
        queued.pollFirst();
      }
      queued.addLast(img);
    }
    ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
        ClassParameter.from(Object.class, new WeakReference<>(reader)));
  }

  @ForType(ImageReader.class)
  interface Real {
    @Direct Image acquireNextImage();
    @Direct Image acquireNextImageNoThrowISE();
  }
}
