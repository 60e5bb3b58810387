// Stand-in for the camera device under the Robolectric host (test-only, not part of the library):
// a SurfaceView that gets a surface, so that CameraX's PreviewView can start the preview.
package de.dalrerex.sdk.ui.fakecamera;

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
