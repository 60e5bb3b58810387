// Stand-in for the maker's native image engine, which can't be had; used only under the
// Robolectric host. It keeps the scan stack and does the image work with android.graphics
// (Robolectric's NATIVE graphics mode gives real pixels). The shadows in stubs/ call into it.
package de.dalrerex.sdk.ui;

import android.graphics.*;
import android.media.ExifInterface;
import java.io.*;
import java.nio.ByteBuffer;
import java.util.*;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.internal.DoNotInstrument;

/** Engine state and image operations; every entry point is synchronized on this class. */
@DoNotInstrument // plain Java: nothing here needs Robolectric's hooks
public final class StandInEngine {
    // ImageManager.EnFilter ordinals; PDF_PAGE (6) and TXT_PAGE (7) are no colour modes
    static final int AUTO = 0, GRAY = 1, SW = 2, ORIGINAL = 3, TEXT = 4, AUTO2 = 5, ILLUSTRATION = 8;
    private static final int SMALL = 200; // longest side of stamps and filter previews

    /** What a page shows: its cut (corners in original pixels TL,TR,BR,BL), mode and direction. */
    private static final class State {
        int[] corners;
        Bitmap cut, shown; // shown = cut turned by dir quarter turns clockwise, rendered in mode
        int mode = ORIGINAL, dir;

        State copy() {
            State s = new State();
            s.corners = corners.clone();
            s.cut = cut; s.shown = shown; s.mode = mode; s.dir = dir;
            return s;
        }
    }

    /** Bitmaps are never changed once made, so states share them. */
    private static final class Page {
        Bitmap org;
        State live, saved; // live: as edited now; saved: what imageGoToPage loads
    }

    private static final List<Page> pages = new ArrayList<>();
    private static int cur; // current page, 1-based; 0 when the stack is empty
    private static Bitmap work, preview; // working image of the current page; its small preview
    private static String lastError = "";

    private StandInEngine() {}

    // failures keep their message for DalrerexSDK.getLastError
    private static boolean fail(String message) { lastError = message; return false; }
    private static <T> T none(String message) { lastError = message; return null; }
    private static String noPath(String message) { lastError = message; return ""; }

    private static Page page() { return cur == 0 ? null : pages.get(cur - 1); }

    private static boolean inRange(int number) {
        return number >= 1 && number <= pages.size() || fail("page " + number + " out of range 1.." + pages.size());
    }

    // ---------------------------------------------------------------- the stack

    public static synchronized void freeAll() { pages.clear(); cur = 0; work = preview = null; }
    public static synchronized void reset() { freeAll(); lastError = ""; }
    public static synchronized boolean initStack() { reset(); return true; }
    public static synchronized int pageCount() { return pages.size(); }
    public static synchronized int currentPage() { return cur; }
    public static synchronized String lastError() { return lastError; }

    /** Makes a page current with its stored state; leaving another page keeps its edits as stored. */
    private static void select(int number) {
        Page old = page();
        if (old != null && number != cur) old.saved = old.live.copy();
        cur = number;
        Page p = page();
        if (p != null) p.live = p.saved.copy();
        work = p == null ? null : p.live.shown;
        preview = null;
    }

    public static synchronized boolean goToPage(int number, boolean reload) {
        if (!inRange(number)) return false;
        if (number != cur || reload) select(number);
        return true;
    }

    public static synchronized boolean removePage(int number) {
        if (!inRange(number)) return false;
        Page current = page();
        pages.remove(number - 1);
        if (number == cur) { // the page now at that place (clamped) becomes current, as stored
            cur = 0;
            select(Math.min(number, pages.size()));
        } else {
            cur = pages.indexOf(current) + 1;
        }
        return true;
    }

    public static synchronized boolean movePage(int from, int to) {
        if (!inRange(from) || !inRange(to)) return false;
        Page current = page(); // stays current wherever it goes
        pages.add(to - 1, pages.remove(from - 1));
        cur = pages.indexOf(current) + 1;
        return true;
    }

    public static synchronized boolean storeCurrent() {
        if (page() == null) return fail("no current page");
        page().saved = page().live.copy();
        return true;
    }

    /** The original into the working image (for the crop screen); the page's state stays. */
    public static synchronized boolean loadOriginal() {
        if (page() == null) return fail("no current page");
        work = page().org;
        return true;
    }

    // ---------------------------------------------------------------- loading

    public static synchronized boolean loadFile(byte[] data) {
        Bitmap b = decode(data);
        return b != null && append(rotate(b, exifQuarterTurns(data)));
    }

    /** The page gets the size width x height: a still decoded the other way round is turned. */
    public static synchronized boolean loadCamera(ByteBuffer buffer, int size, int width, int height) {
        ByteBuffer in = buffer.duplicate();
        byte[] data = new byte[Math.max(0, Math.min(size, in.remaining()))];
        in.get(data);
        Bitmap b = decode(data);
        if (b == null) return false;
        int turns = exifQuarterTurns(data);
        boolean mismatch = width != height && (b.getWidth() > b.getHeight()) != (width > height);
        if (mismatch != (turns % 2 == 1)) turns = mismatch ? 1 : 0; // the size rule wins over EXIF
        return append(rotate(b, turns));
    }

    private static Bitmap decode(byte[] data) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap b = data == null || data.length == 0 ? null : BitmapFactory.decodeByteArray(data, 0, data.length, o);
        return b != null ? b : none("the data is no decodable image");
    }

    /** Clockwise quarter turns that the EXIF orientation asks for (mirrored ones count as none). */
    private static int exifQuarterTurns(byte[] data) {
        try {
            switch (new ExifInterface(new ByteArrayInputStream(data)).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)) {
                case ExifInterface.ORIENTATION_ROTATE_90: return 1;
                case ExifInterface.ORIENTATION_ROTATE_180: return 2;
                case ExifInterface.ORIENTATION_ROTATE_270: return 3;
                default: return 0;
            }
        } catch (Throwable e) {
            return 0;
        }
    }

    private static boolean append(Bitmap org) {
        Page p = new Page();
        p.org = org;
        p.live = new State();
        p.live.corners = whole(org.getWidth(), org.getHeight());
        p.live.cut = p.live.shown = org;
        p.saved = p.live.copy();
        pages.add(p);
        select(pages.size());
        return true;
    }

    private static int[] whole(int w, int h) { return new int[] {0, 0, w, 0, w, h, 0, h}; }

    // ---------------------------------------------------------------- cutting, rotating, converting

    /** Cuts the current page's original to a quadrilateral (original pixels, corners in any order). */
    public static synchronized boolean cut(int[] xy) {
        Page p = page();
        if (p == null) return fail("no current page");
        int w = p.org.getWidth(), h = p.org.getHeight();
        int[] c = new int[8];
        for (int i = 0; i < 8; i += 2) {
            c[i] = Math.max(0, Math.min(w, xy[i]));
            c[i + 1] = Math.max(0, Math.min(h, xy[i + 1]));
        }
        c = cyclicOrder(c);
        Bitmap cut = c == null ? null : warp(p.org, c);
        if (cut == null) { c = whole(w, h); cut = p.org; } // degenerate: the whole image
        p.live.corners = c;
        p.live.cut = cut;
        return show(p);
    }

    /** Sorts four points by angle around their centre into TL,TR,BR,BL; null when the area is below 1. */
    private static int[] cyclicOrder(int[] c) {
        double cx = (c[0] + c[2] + c[4] + c[6]) / 4.0, cy = (c[1] + c[3] + c[5] + c[7]) / 4.0;
        Integer[] idx = {0, 1, 2, 3};
        Arrays.sort(idx, (a, b) -> Double.compare(Math.atan2(c[2 * a + 1] - cy, c[2 * a] - cx),
                Math.atan2(c[2 * b + 1] - cy, c[2 * b] - cx)));
        int first = 0; // top-left: the smallest x+y
        for (int k = 1; k < 4; k++) {
            if (c[2 * idx[k]] + c[2 * idx[k] + 1] < c[2 * idx[first]] + c[2 * idx[first] + 1]) first = k;
        }
        int[] o = new int[8];
        for (int k = 0; k < 4; k++) {
            int i = idx[(first + k) % 4];
            o[2 * k] = c[2 * i];
            o[2 * k + 1] = c[2 * i + 1];
        }
        double area = 0;
        for (int k = 0; k < 4; k++) {
            int j = (k + 1) % 4;
            area += (double) o[2 * k] * o[2 * j + 1] - (double) o[2 * j] * o[2 * k + 1];
        }
        return Math.abs(area) / 2 < 1 ? null : o;
    }

    /** Perspective-warps the quadrilateral c (TL,TR,BR,BL) of org into an upright rectangle. */
    private static Bitmap warp(Bitmap org, int[] c) {
        if (Arrays.equals(c, whole(org.getWidth(), org.getHeight()))) return org;
        if (c[0] == c[6] && c[2] == c[4] && c[1] == c[3] && c[5] == c[7]) { // an axis-parallel rectangle
            return Bitmap.createBitmap(org, c[0], c[1], c[2] - c[0], c[7] - c[1]);
        }
        // width: the mean of top and bottom edge; height: the mean of left and right edge
        int dw = (int) Math.max(1, Math.round((dist(c, 0, 1) + dist(c, 3, 2)) / 2));
        int dh = (int) Math.max(1, Math.round((dist(c, 0, 3) + dist(c, 1, 2)) / 2));
        float[] src = new float[8];
        for (int i = 0; i < 8; i++) src[i] = c[i];
        Matrix m = new Matrix();
        if (!m.setPolyToPoly(src, 0, new float[] {0, 0, dw, 0, dw, dh, 0, dh}, 0, 4)) return null;
        Bitmap out = Bitmap.createBitmap(dw, dh, Bitmap.Config.ARGB_8888);
        new Canvas(out).drawBitmap(org, m, new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    private static double dist(int[] c, int a, int b) { return Math.hypot(c[2 * a] - c[2 * b], c[2 * a + 1] - c[2 * b + 1]); }

    private static Bitmap rotate(Bitmap b, int quarterTurns) {
        int q = Math.floorMod(quarterTurns, 4);
        if (q == 0) return b;
        Matrix m = new Matrix();
        m.setRotate(90 * q);
        return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, false);
    }

    /** Renders the page's live cut in its mode and direction into the working image. */
    private static boolean show(Page p) {
        Bitmap shown = filter(rotate(p.live.cut, p.live.dir), p.live.mode);
        if (shown == null) return fail("unknown colour mode " + p.live.mode);
        p.live.shown = work = shown;
        preview = null;
        return true;
    }

    public static synchronized boolean convert(int mode) {
        return loadColorMode(mode, page() == null ? 0 : page().live.dir);
    }

    public static synchronized boolean loadColorMode(int mode, int direction) {
        Page p = page();
        if (p == null) return fail("no current page");
        if (!knownMode(mode)) return fail("unknown colour mode " + mode);
        p.live.mode = mode;
        p.live.dir = Math.floorMod(direction, 4);
        return show(p);
    }

    public static synchronized boolean rotatePage(int quarterTurns) {
        Page p = page();
        return p == null ? fail("no current page") : loadColorMode(p.live.mode, p.live.dir + quarterTurns);
    }

    /** {mode, direction} of the current page, or null. */
    public static synchronized int[] colorMode() {
        Page p = page();
        return p == null ? none("no current page") : new int[] {p.live.mode, p.live.dir};
    }

    /** The cut corners in original pixels, ordered TR, BR, BL, TL; a direction 0..3 turns them along. */
    public static synchronized int[] cornerPoints(int direction) {
        Page p = page();
        if (p == null) return none("no current page");
        int[] c = p.live.corners, t = new int[8]; // c: TL,TR,BR,BL
        int q = Math.max(0, direction) % 4, w = p.org.getWidth(), h = p.org.getHeight();
        for (int k = 0; k < 4; k++) {
            int x = c[2 * k], y = c[2 * k + 1];
            for (int r = 0; r < q; r++) { int nx = (r % 2 == 0 ? h : w) - y; y = x; x = nx; } // quarter turns clockwise
            int slot = (k + q) % 4; // the corner's place after turning
            t[2 * slot] = x;
            t[2 * slot + 1] = y;
        }
        return new int[] {t[2], t[3], t[4], t[5], t[6], t[7], t[0], t[1]};
    }

    // ---------------------------------------------------------------- colour modes

    private static boolean knownMode(int mode) {
        return mode >= AUTO && mode <= AUTO2 || mode == ILLUSTRATION;
    }

    private static int lum(int c) {
        return (299 * ((c >> 16) & 255) + 587 * ((c >> 8) & 255) + 114 * (c & 255)) / 1000;
    }

    private static int clamp(double v) { return v < 0 ? 0 : v > 255 ? 255 : (int) Math.round(v); }

    private static int gray(int v) { return 0xFF000000 | v << 16 | v << 8 | v; }

    /** The smallest value with at least the fraction f of all counts at or below it. */
    private static int percentile(int[] hist, double f) {
        long total = 0, seen = 0;
        for (int n : hist) total += n;
        for (int v = 0; v < 256; v++) if ((seen += hist[v]) >= f * total) return v;
        return 255;
    }

    /** Otsu's threshold: the value that best splits the histogram into dark and bright. */
    private static int otsu(int[] hist) {
        long total = 0, wB = 0;
        double sum = 0, sumB = 0, best = -1;
        for (int v = 0; v < 256; v++) { total += hist[v]; sum += (double) v * hist[v]; }
        int t = 0;
        for (int v = 0; v < 256; v++) {
            if ((wB += hist[v]) == 0) continue;
            long wF = total - wB;
            if (wF == 0) break;
            sumB += (double) v * hist[v];
            double d = sumB / wB - (sum - sumB) / wF, between = (double) wB * wF * d * d;
            if (between > best) { best = between; t = v; }
        }
        return t;
    }

    /** A lookup table mapping [lo, hi] linearly onto [0, 255], then applying the gamma. */
    private static int[] levels(int lo, int hi, double gamma) {
        int[] lut = new int[256];
        for (int v = 0; v < 256; v++) lut[v] = clamp(255 * Math.pow((hi <= lo ? v : clamp((v - lo) * 255.0 / (hi - lo))) / 255.0, gamma));
        return lut;
    }

    private static int saturate(int r, int g, int b, double k) {
        double l = (299 * r + 587 * g + 114 * b) / 1000.0;
        return 0xFF000000 | clamp(l + (r - l) * k) << 16 | clamp(l + (g - l) * k) << 8 | clamp(l + (b - l) * k);
    }

    /** The bitmap in the colour mode (ORIGINAL gives it back unchanged); null for unknown modes. */
    private static Bitmap filter(Bitmap src, int mode) {
        if (!knownMode(mode)) return null;
        if (mode == ORIGINAL) return src;
        int w = src.getWidth(), h = src.getHeight();
        int[] px = new int[w * h], gh = new int[256], rh = new int[256], grh = new int[256], bh = new int[256];
        src.getPixels(px, 0, w, 0, 0, w, h);
        for (int c : px) {
            gh[lum(c)]++;
            rh[(c >> 16) & 255]++;
            grh[(c >> 8) & 255]++;
            bh[c & 255]++;
        }
        double gamma = mode == AUTO2 ? 0.75 : 1; // AUTO2: lighter mid-tones
        int[] lr = levels(percentile(rh, 0.01), percentile(rh, 0.99), gamma);
        int[] lg = levels(percentile(grh, 0.01), percentile(grh, 0.99), gamma);
        int[] lb = levels(percentile(bh, 0.01), percentile(bh, 0.99), gamma);
        int lo = percentile(gh, 0.02), threshold = otsu(gh);
        int[] text = levels(lo, Math.max(percentile(gh, 0.70), lo + 16), 2); // paper white, text black
        double white = Math.max(96, percentile(gh, 0.75)); // ILLUSTRATION: the background becomes white
        for (int i = 0; i < px.length; i++) {
            int c = px[i], r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
            switch (mode) {
                case GRAY: px[i] = gray(lum(c)); break;
                case SW: px[i] = gray(lum(c) > threshold ? 255 : 0); break;
                case TEXT: px[i] = gray(text[lum(c)]); break;
                case AUTO: px[i] = 0xFF000000 | lr[r] << 16 | lg[g] << 8 | lb[b]; break;
                case AUTO2: px[i] = saturate(lr[r], lg[g], lb[b], 1.3); break;
                default: px[i] = saturate(clamp(r * 255 / white), clamp(g * 255 / white), clamp(b * 255 / white), 1.6);
            }
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }

    // ---------------------------------------------------------------- page detection

    /** Page corners in the working image, in page units (the image fitted into 312x416 or 416x312),
     *  in the crop view's order TR,BR,BL,TL (its "detect again" copies them into its handles as they come). */
    public static synchronized int[] detectInWorkingImage() {
        if (work == null) return none("no current page");
        boolean landscape = work.getWidth() > work.getHeight();
        int pw = landscape ? 416 : 312, ph = landscape ? 312 : 416;
        int[] g = new int[pw * ph];
        Bitmap.createScaledBitmap(work, pw, ph, true).getPixels(g, 0, pw, 0, 0, pw, ph);
        for (int i = 0; i < g.length; i++) g[i] = lum(g[i]);
        return detect(g, pw, ph);
    }

    /** The same on a camera analysis frame: a landscape luminance plane (rowStride == width), turned clockwise by degrees. */
    public static synchronized int[] detectInPreview(ByteBuffer yPlane, int length, int degrees) {
        ByteBuffer in = yPlane.duplicate();
        int n = Math.min(length, in.remaining());
        int w = (int) Math.sqrt(n * 4.0 / 3.0), h = w * 3 / 4; // 4:3 unless another aspect fits exactly
        for (int[] a : new int[][] {{4, 3}, {16, 9}, {11, 9}}) {
            int aw = (int) Math.round(Math.sqrt(n * (double) a[0] / a[1])), ah = aw * a[1] / a[0];
            if ((long) aw * ah == n && aw * a[1] == ah * a[0]) { w = aw; h = ah; break; }
        }
        if (w < 8 || h < 6) return none("preview frame of " + n + " bytes is too small");
        byte[] y = new byte[w * h];
        in.get(y);
        int q = Math.floorMod(degrees / 90, 4), rw = q % 2 == 0 ? w : h, rh = q % 2 == 0 ? h : w;
        int pw = rw > rh ? 416 : 312, ph = rw > rh ? 312 : 416;
        int[] g = new int[pw * ph];
        for (int py = 0; py < ph; py++) {
            for (int px = 0; px < pw; px++) { // (rx, ry) in the turned frame, (sx, sy) in the plane
                int rx = (int) ((px + 0.5) * rw / pw), ry = (int) ((py + 0.5) * rh / ph);
                int sx = q == 0 ? rx : q == 1 ? ry : q == 2 ? w - 1 - rx : w - 1 - ry;
                int sy = q == 0 ? ry : q == 1 ? h - 1 - rx : q == 2 ? h - 1 - ry : rx;
                g[py * pw + px] = y[sy * w + sx] & 255;
            }
        }
        return detect(g, pw, ph);
    }

    /**
     * Otsu threshold, then the largest bright 4-connected region; its corners are the pixels that
     * minimise x+y (TL), maximise x-y (TR), maximise x+y (BR) and minimise x-y (BL). Without a
     * region of at least 1% of the area the whole image is the page.
     */
    private static int[] detect(int[] g, int w, int h) {
        int[] hist = new int[256];
        for (int v : g) hist[v]++;
        int t = otsu(hist), n = w * h, best = 0, bestSize = 0, label = 0;
        int[] labels = new int[n], queue = new int[n];
        for (int s = 0; s < n; s++) {
            if (g[s] <= t || labels[s] != 0) continue;
            labels[s] = ++label;
            int head = 0, tail = 0;
            queue[tail++] = s;
            while (head < tail) {
                int p = queue[head++], x = p % w;
                for (int q : new int[] {x > 0 ? p - 1 : -1, x < w - 1 ? p + 1 : -1, p - w, p + w}) {
                    if (q >= 0 && q < n && labels[q] == 0 && g[q] > t) { labels[q] = label; queue[tail++] = q; }
                }
            }
            if (tail > bestSize) { bestSize = tail; best = label; }
        }
        if (bestSize < n / 100) return new int[] {w, 0, w, h, 0, h, 0, 0};
        int tl = -1, tr = -1, br = -1, bl = -1;
        for (int p = 0; p < n; p++) {
            if (labels[p] != best) continue;
            if (tl < 0) tl = tr = br = bl = p;
            int x = p % w, y = p / w;
            if (x + y < tl % w + tl / w) tl = p;
            if (x + y > br % w + br / w) br = p;
            if (x - y > tr % w - tr / w) tr = p;
            if (x - y < bl % w - bl / w) bl = p;
        }
        // pixel squares: right and bottom corners lie on the far side of their pixel
        return new int[] {tr % w + 1, tr / w, br % w + 1, br / w + 1, bl % w, bl / w + 1, tl % w, tl / w};
    }

    // ---------------------------------------------------------------- images out

    public static synchronized int[] workingSize() {
        return work == null ? new int[] {0, 0} : new int[] {work.getWidth(), work.getHeight()};
    }

    /** {JPEG of the working image fitted into maxWidth x maxHeight (0: no limit), its width, its height}. */
    public static synchronized Object[] workingJpeg(int maxWidth, int maxHeight) {
        if (work == null) { fail("no current page"); return new Object[] {new byte[0], 0, 0}; }
        int w = work.getWidth(), h = work.getHeight();
        double f = Math.min(maxWidth > 0 ? (double) maxWidth / w : 1, maxHeight > 0 ? (double) maxHeight / h : 1);
        return new Object[] {jpeg(scaled(work, f), 90), w, h};
    }

    /** The bitmap scaled by f, never enlarged. */
    private static Bitmap scaled(Bitmap b, double f) {
        if (f >= 1) return b;
        int w = (int) Math.max(1, Math.round(b.getWidth() * f)), h = (int) Math.max(1, Math.round(b.getHeight() * f));
        return Bitmap.createScaledBitmap(b, w, h, true);
    }

    private static Bitmap small(Bitmap b) {
        return scaled(b, (double) SMALL / Math.max(b.getWidth(), b.getHeight()));
    }

    private static byte[] jpeg(Bitmap b, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    /** A small JPEG of a page as it shows now (the current page) or as stored (any other); empty on error. */
    public static synchronized byte[] stamp(int number) {
        if (!inRange(number)) return new byte[0];
        Page p = pages.get(number - 1);
        return jpeg(small(number == cur ? p.live.shown : p.saved.shown), 85);
    }

    public static synchronized boolean loadPreview() {
        Page p = page();
        if (p == null) return fail("no current page");
        preview = rotate(small(p.live.cut), p.live.dir);
        return true;
    }

    /** Writes the preview in the mode as a JPEG file in the cache directory and answers its path; "" on error. */
    public static synchronized String filterPreview(int mode) {
        if (preview == null && !loadPreview()) return "";
        Bitmap b = filter(preview, mode);
        if (b == null) return noPath("unknown colour mode " + mode);
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File file = new File(dir, "dalrerex_filter_preview_" + mode + ".jpg"), tmp = new File(dir, file.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(jpeg(b, 85));
        } catch (IOException e) {
            return noPath("cannot write " + tmp + ": " + e.getMessage());
        }
        // written aside and renamed, so that a reader never sees half a file
        return tmp.renameTo(file) ? file.getAbsolutePath() : noPath("cannot rename " + tmp);
    }
}
