package CyvaBex.binding;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * A {@link ViewBinding} implementation for a camera layout.
 */
public final class CameraBinding implements ViewBinding {
    @NonNull
    public final RelativeLayout root;

    @NonNull
    public final RelativeLayout controls;

    @NonNull
    public final FloatingActionButton captureButton;

    @NonNull
    public final View overlay;

    @NonNull
    public final MaterialButton flashButton;

    @NonNull
    public final FrameLayout container;

    @NonNull
    public final PreviewView previewView;

    @NonNull
    public final View guideView;

    @NonNull
    public final Button cancelButton;

    /**
     * All nine views are stored as passed, with no null checks. Root and controls are both
     * RelativeLayout, and overlay and guideView are both View, so swapping either pair still
     * compiles.
     */
    public CameraBinding(@NonNull RelativeLayout root, @NonNull RelativeLayout controls,
                          @NonNull FloatingActionButton captureButton, @NonNull View overlay,
                          @NonNull MaterialButton flashButton, @NonNull FrameLayout container,
                          @NonNull PreviewView previewView, @NonNull View guideView,
                          @NonNull Button cancelButton) {
        this.root = root;
        this.controls = controls;
        this.captureButton = captureButton;
        this.overlay = overlay;
        this.flashButton = flashButton;
        this.container = container;
        this.previewView = previewView;
        this.guideView = guideView;
        this.cancelButton = cancelButton;
    }

    @Override
    @NonNull
    public final View getRoot() {
        return root;
    }
}
