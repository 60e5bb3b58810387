// Stand-in for the camera device under the Robolectric host (test-only, not part of the library):
// the Robolectric application (robolectric.properties `application=`) that gives every test a
// device with the fake back camera.
package de.dalrerex.sdk.ui.fakecamera;

import android.app.Application;
import java.io.File;

/**
 * Created by Robolectric before each test: stops what the previous test's camera left running and
 * installs the fake back camera. The scene is the picture file named by the system property
 * {@code scan.scene} when it is set (see {@link FakeScene#fromFile(File)}), else the default page.
 * A test wanting a device without a camera calls {@link FakeCamera#uninstall} in its body.
 */
public class FakeCameraApplication extends Application {
  public static final String SCENE_PROPERTY = "scan.scene";

  private static String scenePath;
  private static long sceneStamp;
  private static FakeScene sceneFromFile;

  @Override
  public void onCreate() {
    super.onCreate();
    FakeCamera.reset();
    FakeScene s = configuredScene();
    if (s != null) FakeCamera.scene = s;
    FakeCamera.install(this);
  }

  /** The scene of {@code -Dscan.scene=FILE}, decoded once per file version; null when unset. */
  private static synchronized FakeScene configuredScene() {
    String path = System.getProperty(SCENE_PROPERTY);
    if (path == null || path.trim().isEmpty()) return null;
    File file = new File(path.trim());
    long stamp = file.lastModified() ^ file.length();
    if (sceneFromFile == null || !file.getPath().equals(scenePath) || stamp != sceneStamp) {
      sceneFromFile = FakeScene.fromFile(file);
      scenePath = file.getPath();
      sceneStamp = stamp;
    }
    return sceneFromFile;
  }
}
