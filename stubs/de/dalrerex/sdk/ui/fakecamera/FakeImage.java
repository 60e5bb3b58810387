// Stand-in for the camera device under the Robolectric host (test-only, not part of the library):
// a camera image (YUV_420_888 frame or JPEG capture) as the fake ImageReader hands it out.
package de.dalrerex.sdk.ui.fakecamera;

import android.graphics.ImageFormat;
import android.media.Image;
import java.nio.ByteBuffer;

/** An android.media.Image held in plain (direct) ByteBuffers, as the fake ImageReader hands it out. */
public final class FakeImage extends Image {
  private final ShadowFakeImageReader owner;
  private final int format;
  private final int width;
  private final int height;
  private long timestamp;
  private final Plane[] planes;

  FakeImage(ShadowFakeImageReader owner, int format, int width, int height, long timestamp, Plane[] planes) {
    this.owner = owner;
    this.format = format;
    this.width = width;
    this.height = height;
    this.timestamp = timestamp;
    this.planes = planes;
    mIsImageValid = true;
  }

  /** Renders {@code scene} into an image of the reader's format and size. */
  static FakeImage render(ShadowFakeImageReader owner, int format, int w, int h, long ts,
      FakeScene scene, int jpegOrientation) {
    Plane[] planes;
    switch (format) {
      case ImageFormat.YUV_420_888: {
        byte[][] yuv = scene.yuv420(w, h);
        int cw = (w + 1) / 2;
        planes = new Plane[] {new FakePlane(yuv[0], w, 1), new FakePlane(yuv[1], cw, 1), new FakePlane(yuv[2], cw, 1)};
        break;
      }
      case ImageFormat.JPEG:
        planes = new Plane[] {new FakePlane(scene.jpeg(w, h, jpegOrientation), 0, 0)};
        break;
      default: // PRIVATE and others: no CPU-accessible planes
        planes = new Plane[0];
    }
    return new FakeImage(owner, format, w, h, ts, planes);
  }

  @Override public int getFormat() { throwISEIfImageIsInvalid(); return format; }
  @Override public int getWidth() { throwISEIfImageIsInvalid(); return width; }
  @Override public int getHeight() { throwISEIfImageIsInvalid(); return height; }
  @Override public long getTimestamp() { throwISEIfImageIsInvalid(); return timestamp; }
  @Override public void setTimestamp(long ts) { throwISEIfImageIsInvalid(); timestamp = ts; }
  @Override public int getTransform() { throwISEIfImageIsInvalid(); return 0; }
  @Override public int getScalingMode() { throwISEIfImageIsInvalid(); return 0; }
  @Override public Plane[] getPlanes() { throwISEIfImageIsInvalid(); return planes.clone(); }

  @Override
  public void close() {
    if (mIsImageValid) {
      mIsImageValid = false;
      owner.released(this);
    }
  }

  static final class FakePlane extends Plane {
    private final ByteBuffer buffer;
    private final int rowStride;
    private final int pixelStride;

    FakePlane(byte[] data, int rowStride, int pixelStride) {
      ByteBuffer b = ByteBuffer.allocateDirect(data.length);
      b.put(data).rewind();
      this.buffer = b;
      this.rowStride = rowStride;
      this.pixelStride = pixelStride;
    }

    @Override public int getRowStride() { return rowStride; }
    @Override public int getPixelStride() { return pixelStride; }
    @Override public ByteBuffer getBuffer() { return buffer; }
  }
}
