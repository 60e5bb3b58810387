// Stand-in for the camera device under the Robolectric host (test-only, not part of the library):
// the scene the fake camera films, rendered as YUV_420_888 frames and as JPEG captures.
package de.dalrerex.sdk.ui.fakecamera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

/**
 * What the fake sensor "sees", in sensor orientation, defined at any resolution by normalized
 * coordinates. Rendering is pure Java (no android.graphics, no AWT drawing): works in LEGACY and
 * NATIVE graphics mode. Renderings are cached per size.
 *
 * <p>The sensor is mounted as on a phone (SENSOR_ORIENTATION 90): a scene in sensor orientation
 * appears turned a quarter clockwise on the portrait screen, and captures carry EXIF orientation
 * 90. {@link #fromFile(File)} takes a picture as the user sees it and does that turn itself.
 */
public abstract class FakeScene {
  /** ARGB colour at normalized position (x, y), both in [0, 1). */
  public abstract int argbAt(float x, float y);

  private final Map<Long, int[]> argbCache = new ConcurrentHashMap<>();
  private final Map<Long, byte[][]> yuvCache = new ConcurrentHashMap<>();
  private final Map<Long, byte[]> jpegCache = new ConcurrentHashMap<>();

  /**
   * A light page (quadrilateral, corners in normalized sensor coordinates, clockwise from top
   * left) on a darker desk.
   */
  public static FakeScene page(float[] corners, int pageArgb, int deskArgb) {
    final float[] c = corners.clone();
    return new FakeScene() {
      @Override
      public int argbAt(float x, float y) {
        return insideConvexQuad(c, x, y) ? pageArgb : deskArgb;
      }
    };
  }

  private static final FakeScene DEFAULT_PAGE =
      page(new float[] {0.22f, 0.12f, 0.80f, 0.16f, 0.76f, 0.88f, 0.18f, 0.84f}, 0xFFEBEBE1, 0xFF30302A);

  /**
   * Default: an off-white page covering roughly the middle 60% x 70% on a dark grey desk (one
   * shared instance, so its renderings are made once per run).
   */
  public static FakeScene defaultPage() {
    return DEFAULT_PAGE;
  }

  /**
   * A scene from an ARGB picture in sensor orientation (landscape; e.g. taken from a Bitmap or a
   * BufferedImage), stretched to every stream size, nearest sampling.
   */
  public static FakeScene picture(int[] argb, int width, int height) {
    if (width <= 0 || height <= 0 || argb.length < width * height) {
      throw new IllegalArgumentException("picture " + width + "x" + height + " with " + argb.length + " pixels");
    }
    return pictureOf(argb.clone(), width, height);
  }

  private static FakeScene pictureOf(final int[] px, final int width, final int height) {
    return new FakeScene() {
      @Override
      public int argbAt(float x, float y) {
        int ix = Math.min(width - 1, (int) (x * width));
        int iy = Math.min(height - 1, (int) (y * height));
        return px[iy * width + ix];
      }
    };
  }

  /** Streams CameraX picks by default (640x480 analysis, 1600x1200 capture, preview) are 4:3. */
  private static final int CROP_W = 3, CROP_H = 4;
  /** Longest side needed: the largest stream is 1920 wide. */
  private static final int MAX_NEEDED_SIDE = 1920;

  /**
   * A scene from a JPEG or PNG file, given as the user sees the picture upright on a phone held in
   * portrait (its EXIF orientation applied): it is centre-cropped to 3:4 (portrait), the aspect of
   * the streams CameraX picks by default, so frames and captures show it undistorted, and turned
   * into sensor orientation (a quarter anticlockwise). Transparent pixels lie on white. Decoded
   * with BitmapFactory (NATIVE graphics) or javax.imageio (LEGACY graphics, where BitmapFactory
   * gives no pixels).
   *
   * @throws IllegalArgumentException if the file is missing or is no decodable picture
   */
  public static FakeScene fromFile(File file) {
    if (!file.isFile()) throw new IllegalArgumentException("scene file not found: " + file);
    byte[] bytes;
    try {
      bytes = java.nio.file.Files.readAllBytes(file.toPath());
    } catch (IOException e) {
      throw new IllegalArgumentException("scene file unreadable: " + file, e);
    }
    int[] size = new int[2];
    int[] raw = decode(bytes, file, size);
    int rw = size[0], rh = size[1];
    int orientation = exifOrientation(bytes);
    boolean quarter = orientation == 6 || orientation == 8;
    int uw = quarter ? rh : rw, uh = quarter ? rw : rh; // upright size
    int cropW, cropH;
    if ((long) uw * CROP_H > (long) uh * CROP_W) {
      cropH = uh;
      cropW = Math.max(1, (int) ((long) uh * CROP_W / CROP_H));
    } else {
      cropW = uw;
      cropH = Math.max(1, (int) ((long) uw * CROP_H / CROP_W));
    }
    int x0 = (uw - cropW) / 2, y0 = (uh - cropH) / 2;
    // sensor image: cropH wide, cropW high; sensor(sx, sy) = upright(cropW - 1 - sy, sx)
    int sw = cropH, sh = cropW;
    int[] out = new int[sw * sh];
    for (int sy = 0; sy < sh; sy++) {
      int ux = x0 + cropW - 1 - sy;
      for (int sx = 0; sx < sw; sx++) {
        int uy = y0 + sx;
        int px, py; // raw pixel showing upright (ux, uy)
        switch (orientation) {
          case 3: px = rw - 1 - ux; py = rh - 1 - uy; break;
          case 6: px = uy; py = rh - 1 - ux; break;
          case 8: px = rw - 1 - uy; py = ux; break;
          default: px = ux; py = uy;
        }
        out[sy * sw + sx] = onWhite(raw[py * rw + px]);
      }
    }
    return pictureOf(out, sw, sh);
  }

  /** From bytes, not the path: BitmapFactory.decodeFile needs java.io opened to Robolectric on JDK 17. */
  private static int[] decode(byte[] bytes, File file, int[] size) {
    if (nativeGraphics()) {
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
      BitmapFactory.Options opts = new BitmapFactory.Options();
      opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
      opts.inSampleSize = 1;
      int shortSide = Math.min(bounds.outWidth, bounds.outHeight);
      while (shortSide / (opts.inSampleSize * 2) >= MAX_NEEDED_SIDE) opts.inSampleSize *= 2;
      Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
      if (bmp == null) throw new IllegalArgumentException("scene file is no JPEG/PNG picture: " + file);
      try {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        size[0] = w;
        size[1] = h;
        return px;
      } finally {
        bmp.recycle();
      }
    }
    try {
      java.awt.image.BufferedImage img = ImageIO.read(new java.io.ByteArrayInputStream(bytes));
      if (img == null) throw new IllegalArgumentException("scene file is no JPEG/PNG picture: " + file);
      int w = img.getWidth(), h = img.getHeight();
      size[0] = w;
      size[1] = h;
      return img.getRGB(0, 0, w, h, null, 0, w);
    } catch (IOException e) {
      throw new IllegalArgumentException("scene file unreadable: " + file, e);
    }
  }

  private static boolean nativeGraphics() {
    try {
      return ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.LEGACY;
    } catch (RuntimeException | LinkageError e) {
      return true;
    }
  }

  /** EXIF orientation 1, 3, 6 or 8 (mirrored ones and files without EXIF count as 1). */
  private static int exifOrientation(byte[] bytes) {
    try {
      int o = new ExifInterface(new java.io.ByteArrayInputStream(bytes))
          .getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
      return o == 3 || o == 6 || o == 8 ? o : 1;
    } catch (Exception | LinkageError e) {
      return 1;
    }
  }

  private static int onWhite(int argb) {
    int a = argb >>> 24;
    if (a == 255) return argb;
    int r = 255 - (255 - ((argb >> 16) & 0xFF)) * a / 255;
    int g = 255 - (255 - ((argb >> 8) & 0xFF)) * a / 255;
    int b = 255 - (255 - (argb & 0xFF)) * a / 255;
    return 0xFF000000 | (r << 16) | (g << 8) | b;
  }

  static boolean insideConvexQuad(float[] c, float x, float y) {
    boolean pos = false, neg = false;
    for (int i = 0; i < 4; i++) {
      float x1 = c[2 * i], y1 = c[2 * i + 1], x2 = c[(2 * i + 2) % 8], y2 = c[(2 * i + 3) % 8];
      float cross = (x2 - x1) * (y - y1) - (y2 - y1) * (x - x1);
      if (cross > 0) pos = true;
      if (cross < 0) neg = true;
    }
    return !(pos && neg);
  }

  private static long key(int w, int h, int extra) {
    return ((long) w << 40) | ((long) h << 16) | extra;
  }

  public int[] argb(int w, int h) {
    return argbCache.computeIfAbsent(key(w, h, 0), k -> {
      int[] out = new int[w * h];
      for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
          out[y * w + x] = argbAt((x + 0.5f) / w, (y + 0.5f) / h);
        }
      }
      return out;
    });
  }

  /** BT.601 full-range luma, as a camera's YUV_420_888 Y plane holds it. */
  public static int luma(int argb) {
    int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
    return Math.min(255, Math.max(0, Math.round(0.299f * r + 0.587f * g + 0.114f * b)));
  }

  /** Y (w*h), U (w/2*h/2), V (w/2*h/2), planar, full range. */
  public byte[][] yuv420(int w, int h) {
    return yuvCache.computeIfAbsent(key(w, h, 0), k -> {
      int[] px = argb(w, h);
      int cw = (w + 1) / 2, ch = (h + 1) / 2;
      byte[] yp = new byte[w * h], up = new byte[cw * ch], vp = new byte[cw * ch];
      for (int i = 0; i < px.length; i++) yp[i] = (byte) luma(px[i]);
      for (int cy = 0; cy < ch; cy++) {
        for (int cx = 0; cx < cw; cx++) {
          int p = px[Math.min(h - 1, 2 * cy) * w + Math.min(w - 1, 2 * cx)];
          int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
          up[cy * cw + cx] = (byte) clamp(Math.round(-0.169f * r - 0.331f * g + 0.5f * b + 128));
          vp[cy * cw + cx] = (byte) clamp(Math.round(0.5f * r - 0.419f * g - 0.081f * b + 128));
        }
      }
      return new byte[][] {yp, up, vp};
    });
  }

  private static int clamp(int v) {
    return Math.min(255, Math.max(0, v));
  }

  /**
   * Baseline JPEG of the scene with an EXIF Orientation tag for {@code jpegOrientationDegrees}
   * (as a HAL honouring CaptureRequest.JPEG_ORIENTATION writes it); pixels stay in sensor
   * orientation.
   */
  public byte[] jpeg(int w, int h, int jpegOrientationDegrees) {
    int deg = ((jpegOrientationDegrees % 360) + 360) % 360;
    return jpegCache.computeIfAbsent(key(w, h, deg + 1), k -> {
      java.awt.image.BufferedImage img =
          new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
      img.setRGB(0, 0, w, h, argb(w, h), 0, w);
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      try {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(0.9f);
        try (MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(bos)) {
          writer.setOutput(out);
          writer.write(null, new IIOImage(img, null, null), param);
        }
        writer.dispose();
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
      return withExifOrientation(bos.toByteArray(), deg);
    });
  }

  /** Inserts a minimal APP1 Exif segment (IFD0 with Orientation only) right after SOI. */
  static byte[] withExifOrientation(byte[] jpeg, int degrees) {
    int orientation = degrees == 90 ? 6 : degrees == 180 ? 3 : degrees == 270 ? 8 : 1;
    ByteBuffer tiff = ByteBuffer.allocate(8 + 2 + 12 + 4); // big-endian by default
    tiff.put(new byte[] {'M', 'M', 0, 42}).putInt(8); // header, IFD0 at offset 8
    tiff.putShort((short) 1); // one entry
    tiff.putShort((short) 0x0112).putShort((short) 3).putInt(1) // Orientation, SHORT, count 1
        .putShort((short) orientation).putShort((short) 0);
    tiff.putInt(0); // no next IFD
    byte[] exifHeader = {'E', 'x', 'i', 'f', 0, 0};
    int segLen = 2 + exifHeader.length + tiff.capacity();
    ByteArrayOutputStream out = new ByteArrayOutputStream(jpeg.length + segLen + 2);
    out.write(jpeg, 0, 2); // SOI
    out.write(0xFF);
    out.write(0xE1);
    out.write((segLen >> 8) & 0xFF);
    out.write(segLen & 0xFF);
    out.write(exifHeader, 0, exifHeader.length);
    out.write(tiff.array(), 0, tiff.capacity());
    int rest = 2;
    // drop the JFIF APP0 ImageIO writes, so APP1 Exif comes first (as camera JPEGs have it)
    if ((jpeg[2] & 0xFF) == 0xFF && (jpeg[3] & 0xFF) == 0xE0) {
      rest = 4 + (((jpeg[4] & 0xFF) << 8) | (jpeg[5] & 0xFF));
    }
    out.write(jpeg, rest, jpeg.length - rest);
    return out.toByteArray();
  }
}
