// Stand-in for the camera device under the Robolectric host (test-only, not part of the library):
// a camera2 capture session whose "sensor" delivers frames of the FakeScene.
package de.dalrerex.sdk.ui.fakecamera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.view.Surface;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCaptureResult;
import org.robolectric.shadows.ShadowTotalCaptureResult;
import org.robolectric.util.ReflectionHelpers;

/**
 * A capture session that behaves like a running camera: a "sensor" thread takes, once per frame
 * interval, the next queued single/burst request (else the repeating one), and for it reports
 * onCaptureStarted(timestamp), queues an image of the FakeScene in every target that is a fake
 * ImageReader's Surface, and reports onCaptureCompleted with a TotalCaptureResult carrying the
 * same SENSOR_TIMESTAMP, the request itself (so CameraX's TagBundle/metadata matching works) and
 * converged 3A states (AF locks after an AF_TRIGGER_START, unlocks after CANCEL).
 */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
public class ShadowFakeCaptureSession extends ShadowCameraCaptureSessionImpl {
  @RealObject private CameraCaptureSession session;

  private static final class Submission {
    final List<CaptureRequest> requests;
    final Executor executor;
    final CaptureCallback callback;
    final int sequenceId;
    final boolean repeating;

    Submission(List<CaptureRequest> requests, Executor executor, CaptureCallback callback, int sequenceId, boolean repeating) {
      this.requests = requests;
      this.executor = executor;
      this.callback = callback;
      this.sequenceId = sequenceId;
      this.repeating = repeating;
    }
  }

  private final Object lock = new Object();
  private Submission repeating;
  private final ArrayDeque<Submission> singles = new ArrayDeque<>();
  private ScheduledExecutorService sensor;
  private boolean closed;
  private boolean afLocked;
  /** Frames an AF scan reports ACTIVE_SCAN before FOCUSED_LOCKED (CameraX waits for that transition). */
  private int afScanFramesLeft;
  private int nextSequenceId = 1;

  private static Executor executorOf(Handler h) {
    // A null Handler makes callbacks run directly on the sensor thread in this stub, whereas the
    // real session then uses the calling thread's Looper.
    return h == null ? Runnable::run : h::post;
  }

  private int submit(List<CaptureRequest> rs, Executor e, CaptureCallback cb, boolean isRepeating) {
    synchronized (lock) {
      if (closed) throw new IllegalStateException("Session has been closed; further changes are illegal.");
      // This stub does not check for a null or empty request list, or for targets outside the
      // session, all of which the real session rejects with IllegalArgumentException.
      Submission s = new Submission(rs, e, cb, nextSequenceId++, isRepeating);
      if (isRepeating) repeating = s; else singles.addLast(s);
      if (sensor == null) {
        sensor = Executors.newSingleThreadScheduledExecutor(r -> {
          Thread t = new Thread(r, "FakeCamera-sensor");
          t.setDaemon(true);
          return t;
        });
        FakeCamera.LIVE_SESSIONS.add(this);
        sensor.scheduleAtFixedRate(this::tick, FakeCamera.FRAME_INTERVAL_MS, FakeCamera.FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS);
      }
      return s.sequenceId;
    }
  }

  @Implementation @Override
  protected int setRepeatingRequest(CaptureRequest r, CaptureCallback cb, Handler h) {
    return submit(Collections.singletonList(r), executorOf(h), cb, true);
  }

  @Implementation
  protected int setSingleRepeatingRequest(CaptureRequest r, Executor e, CaptureCallback cb) {
    return submit(Collections.singletonList(r), e, cb, true);
  }

  @Implementation
  protected int setRepeatingBurst(List<CaptureRequest> rs, CaptureCallback cb, Handler h) {
    return submit(rs, executorOf(h), cb, true);
  }

  @Implementation
  protected int setRepeatingBurstRequests(List<CaptureRequest> rs, Executor e, CaptureCallback cb) {
    return submit(rs, e, cb, true);
  }

  @Implementation
  protected int capture(CaptureRequest r, CaptureCallback cb, Handler h) {
    return submit(Collections.singletonList(r), executorOf(h), cb, false);
  }

  @Implementation
  protected int captureSingleRequest(CaptureRequest r, Executor e, CaptureCallback cb) {
    return submit(Collections.singletonList(r), e, cb, false);
  }

  @Implementation
  protected int captureBurst(List<CaptureRequest> rs, CaptureCallback cb, Handler h) {
    return submit(rs, executorOf(h), cb, false);
  }

  @Implementation
  protected int captureBurstRequests(List<CaptureRequest> rs, Executor e, CaptureCallback cb) {
    return submit(rs, e, cb, false);
  }

  @Implementation
  protected void stopRepeating() {
    // This stub accepts the call even after close, where the real session throws
    // IllegalStateException. The replaced repeating sequence also gets no
    // onCaptureSequenceCompleted or onCaptureSequenceAborted here.
    synchronized (lock) {
      repeating = null;
    }
  }

  @Implementation
  protected void abortCaptures() {
    // Pending single captures are dropped without the onCaptureSequenceAborted callbacks that the
    // real session sends for them.
    synchronized (lock) {
      singles.clear();
    }
  }

  @Implementation @Override
  protected void close() {
    // Queued single captures are dropped at once, while a real session still completes the
    // requests already submitted before it closes.
    stopSensor();
    super.close(); // Robolectric's: StateCallback.onClosed
  }

  void stopSensor() {
    synchronized (lock) {
      closed = true;
      repeating = null;
      singles.clear();
      if (sensor != null) sensor.shutdownNow();
      sensor = null;
    }
    FakeCamera.LIVE_SESSIONS.remove(this);
  }

  /** One sensor frame. */
  private void tick() {
    try {
      final Submission s;
      synchronized (lock) {
        if (closed) return;
        Submission next = singles.pollFirst();
        s = next != null ? next : repeating;
        if (s == null) return;
      }
      long lastFrame = -1;
      // Every request of a burst is exposed within the same tick, whereas a real sensor spends one
      // frame on each.
      for (CaptureRequest r : s.requests) lastFrame = expose(s, r);
      // A repeating sequence never reports onCaptureSequenceCompleted in this stub, even once it
      // is stopped or replaced, unlike the real session.
      if (!s.repeating && s.callback != null) {
        final long fn = lastFrame;
        s.executor.execute(() -> s.callback.onCaptureSequenceCompleted(session, s.sequenceId, fn));
      }
    } catch (Throwable t) {
      FakeCamera.log("sensor tick failed: " + t);
      t.printStackTrace(System.out);
    }
  }

  private long expose(Submission s, CaptureRequest request) {
    final long ts = FakeCamera.nextTimestamp();
    final long fn = FakeCamera.nextFrameNumber();
    Integer trigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
    if (trigger != null && trigger == CaptureRequest.CONTROL_AF_TRIGGER_START) {
      afLocked = false;
      afScanFramesLeft = 3;
    }
    if (trigger != null && trigger == CaptureRequest.CONTROL_AF_TRIGGER_CANCEL) {
      afLocked = false;
      afScanFramesLeft = 0;
    }
    final TotalCaptureResult result = result(request, ts, fn, s.sequenceId);
    if (s.callback != null) s.executor.execute(() -> s.callback.onCaptureStarted(session, request, ts, fn));
    FakeScene scene = FakeCamera.scene;
    for (Surface target : request.getTargets()) {
      ShadowFakeImageReader r = FakeCamera.READERS.get(target);
      if (r != null) r.produce(ts, request, scene);
      else if (target instanceof FakeCamera.StandInSurface) ((FakeCamera.StandInSurface) target).shown = scene; // the preview
    }
    if (s.callback != null) s.executor.execute(() -> s.callback.onCaptureCompleted(session, request, result));
    return fn;
  }

  private TotalCaptureResult result(CaptureRequest request, long ts, long frameNumber, int sequenceId) {
    TotalCaptureResult res = ShadowTotalCaptureResult.newTotalCaptureResult();
    ShadowCaptureResult sr = Shadow.extract(res);
    sr.set(CaptureResult.SENSOR_TIMESTAMP, ts);
    Integer afMode = request.get(CaptureRequest.CONTROL_AF_MODE);
    if (afMode == null) afMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
    sr.set(CaptureResult.CONTROL_AF_MODE, afMode);
    int afState;
    if (afMode == CaptureRequest.CONTROL_AF_MODE_OFF) afState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
    else if (afScanFramesLeft > 0) {
      afState = CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN;
      if (--afScanFramesLeft == 0) afLocked = true;
    } else if (afLocked) afState = CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED;
    else if (afMode == CaptureRequest.CONTROL_AF_MODE_AUTO || afMode == CaptureRequest.CONTROL_AF_MODE_MACRO) afState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
    else afState = CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED;
    sr.set(CaptureResult.CONTROL_AF_STATE, afState);
    Integer aeMode = request.get(CaptureRequest.CONTROL_AE_MODE);
    sr.set(CaptureResult.CONTROL_AE_MODE, aeMode == null ? CaptureRequest.CONTROL_AE_MODE_ON : aeMode);
    // AE and AWB report CONVERGED on every frame, with none of the searching phase a real camera
    // goes through.
    sr.set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED);
    Integer awbMode = request.get(CaptureRequest.CONTROL_AWB_MODE);
    sr.set(CaptureResult.CONTROL_AWB_MODE, awbMode == null ? CaptureRequest.CONTROL_AWB_MODE_AUTO : awbMode);
    sr.set(CaptureResult.CONTROL_AWB_STATE, CaptureResult.CONTROL_AWB_STATE_CONVERGED);
    Integer flashMode = request.get(CaptureRequest.FLASH_MODE);
    if (flashMode == null) flashMode = CaptureRequest.FLASH_MODE_OFF;
    sr.set(CaptureResult.FLASH_MODE, flashMode);
    Integer intent = request.get(CaptureRequest.CONTROL_CAPTURE_INTENT);
    boolean fires = flashMode != CaptureRequest.FLASH_MODE_OFF
        || (aeMode != null && aeMode == CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH
            && intent != null && intent == CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE);
    sr.set(CaptureResult.FLASH_STATE, !FakeCamera.HAS_FLASH ? CaptureResult.FLASH_STATE_UNAVAILABLE
        : fires ? CaptureResult.FLASH_STATE_FIRED : CaptureResult.FLASH_STATE_READY);
    copy(sr, request, CaptureRequest.CONTROL_AF_REGIONS, CaptureResult.CONTROL_AF_REGIONS);
    copy(sr, request, CaptureRequest.CONTROL_AE_REGIONS, CaptureResult.CONTROL_AE_REGIONS);
    copy(sr, request, CaptureRequest.CONTROL_AWB_REGIONS, CaptureResult.CONTROL_AWB_REGIONS);
    copy(sr, request, CaptureRequest.CONTROL_ZOOM_RATIO, CaptureResult.CONTROL_ZOOM_RATIO);
    copy(sr, request, CaptureRequest.SCALER_CROP_REGION, CaptureResult.SCALER_CROP_REGION);
    copy(sr, request, CaptureRequest.JPEG_ORIENTATION, CaptureResult.JPEG_ORIENTATION);
    ReflectionHelpers.setField(CaptureResult.class, res, "mRequest", request);
    ReflectionHelpers.setField(CaptureResult.class, res, "mFrameNumber", frameNumber);
    ReflectionHelpers.setField(CaptureResult.class, res, "mSequenceId", sequenceId);
    return res;
  }

  private static <T> void copy(ShadowCaptureResult sr, CaptureRequest request, CaptureRequest.Key<T> from, CaptureResult.Key<T> to) {
    T v = request.get(from);
    if (v != null) sr.set(to, v);
  }
}
