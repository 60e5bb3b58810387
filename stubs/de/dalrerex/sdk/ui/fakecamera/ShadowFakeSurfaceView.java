// Stand-in for the camera device under the Robolectric host (test-only, not part of the library):
// a SurfaceView that gets a surface, so that CameraX's PreviewView can start the preview, and
// shows what the camera sends to it.
package de.dalrerex.sdk.ui.fakecamera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Robolectric's SurfaceView never creates a surface, so PreviewView (SurfaceView mode) never
 * answers CameraX's SurfaceRequest and the capture session waits for it. This one does what the
 * window manager does: when the holder gets a fixed size (PreviewView asks for the preview
 * resolution), it posts surfaceCreated + surfaceChanged(size) with a Surface.
 */
@Implements(SurfaceView.class)
public class ShadowFakeSurfaceView extends ShadowSurfaceView {
  @RealObject private SurfaceView view;
  private final SizedHolder holder = new SizedHolder();

  @Implementation
  @Override
  protected SurfaceHolder getHolder() {
    return holder;
  }

  /**
   * What the display shows in the view's place: the last frame the camera sent to its Surface,
   * turned upright (sensor orientation 90, portrait display) and stretched over the view, as the
   * system compositor does (seen when the window is drawn into a Bitmap).
   */
  @Implementation
  protected void dispatchDraw(Canvas canvas) {
    Surface s = holder.surface;
    FakeScene scene = s instanceof FakeCamera.StandInSurface ? ((FakeCamera.StandInSurface) s).shown : null;
    int w = holder.width, h = holder.height;
    if (scene == null || w <= 0 || h <= 0) return;
    Matrix upright = new Matrix();
    upright.postRotate(90);
    upright.postTranslate(h, 0);
    upright.postScale(view.getWidth() / (float) h, view.getHeight() / (float) w);
    canvas.drawBitmap(Bitmap.createBitmap(scene.argb(w, h), w, h, Bitmap.Config.ARGB_8888), upright, null);
  }

  public final class SizedHolder extends FakeSurfaceHolder {
    private Surface surface;
    private boolean created;
    private int width;
    private int height;

    @Override
    public void setFixedSize(int w, int h) {
      width = w;
      height = h;
      view.post(this::deliver); // runs once attached, on the main looper
    }

    private void deliver() {
      if (surface == null) surface = FakeCamera.newValidSurface();
      if (!created) {
        created = true;
        for (Callback cb : getCallbacks().toArray(new Callback[0])) cb.surfaceCreated(this);
      }
      for (Callback cb : getCallbacks().toArray(new Callback[0])) cb.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
    }

    @Override
    public Surface getSurface() {
      return surface;
    }

    @Override
    public Rect getSurfaceFrame() {
      return new Rect(0, 0, width, height);
    }
  }
}
