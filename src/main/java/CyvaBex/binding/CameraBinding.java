/*
 * Holds typed references to the views of the camera layout, so callers reach the preview, buttons,
 * overlay and guide without looking up ids. inflate builds it. It inflates the layout detached and
 * looks up each required child by id. It stops at the first missing one with the error built by
 * GridBinding.missingView, and otherwise hands the found views to the constructor. The fields are
 * final, so a binding always refers to the one view tree it was built from.
 */
package CyvaBex.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.dalrerex.sdk.ui.R;

import static CyvaBex.binding.GridBinding.missingView;

/**
 * A {@link ViewBinding} implementation for a camera layout.
 */
public final class CameraBinding implements ViewBinding {
    /**
     * The view that getRoot hands back as the top of the tree, kept with its RelativeLayout type
     * for callers that need it.
     */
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
     * Stores the views as given. The NonNull annotations are not checked at run time, so only
     * inflate's path guarantees non-null views.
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

    /**
     * Inflates the layout without a parent and binds its views; a layout without one of them fails
     * here, naming the missing id.
     */
    @NonNull
    public static CameraBinding inflate(@NonNull LayoutInflater inflater) {
        // A null parent with attachToRoot false returns the layout's own top view, unattached,
        // which the final cast relies on.
        View root = inflater.inflate(R.layout.camera, null, false);
        // The lookups run in a fixed order and the first absent id throws, so a layout missing
        // several views reports only the earliest: controls before captureButton, and so on down
        // to cancelButton.
        RelativeLayout controls = ViewBindings.findChildViewById(root, R.id.controls);
        if (controls == null) {
            throw missingView(root, R.id.controls);
        }
        FloatingActionButton captureButton = ViewBindings.findChildViewById(root, R.id.captureButton);
        if (captureButton == null) {
            throw missingView(root, R.id.captureButton);
        }
        View overlay = ViewBindings.findChildViewById(root, R.id.overlay);
        if (overlay == null) {
            throw missingView(root, R.id.overlay);
        }
        MaterialButton flashButton = ViewBindings.findChildViewById(root, R.id.flashButton);
        if (flashButton == null) {
            throw missingView(root, R.id.flashButton);
        }
        FrameLayout container = ViewBindings.findChildViewById(root, R.id.container);
        if (container == null) {
            throw missingView(root, R.id.container);
        }
        PreviewView previewView = ViewBindings.findChildViewById(root, R.id.previewView);
        if (previewView == null) {
            throw missingView(root, R.id.previewView);
        }
        View guideView = ViewBindings.findChildViewById(root, R.id.guideView);
        if (guideView == null) {
            throw missingView(root, R.id.guideView);
        }
        Button cancelButton = ViewBindings.findChildViewById(root, R.id.cancelButton);
        if (cancelButton == null) {
            throw missingView(root, R.id.cancelButton);
        }
        // Casts the top view to RelativeLayout. If the layout's top element were another type,
        // this throws ClassCastException rather than the missing-view error.
        return new CameraBinding((RelativeLayout) root, controls, captureButton, overlay, flashButton, container, previewView, guideView, cancelButton);
    }
}
