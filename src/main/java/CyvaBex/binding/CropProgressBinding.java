/*
 * Binds the cropping layout: a RelativeLayout top view holding a CroppingImageView and a circular
 * progress indicator. inflate inflates the layout detached and checks the image and then the
 * progress view. It throws the GridBinding.missingView error for the first one absent, and only
 * then builds the binding, whose final fields keep those views.
 */
package CyvaBex.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.CircularProgressIndicator;

import de.dalrerex.sdk.ui.CroppingImageView;

import de.dalrerex.sdk.ui.R;

import static CyvaBex.binding.GridBinding.missingView;

/**
 * A {@link ViewBinding} implementation for a cropping layout with a progress indicator.
 */
public final class CropProgressBinding implements ViewBinding {
    @NonNull
    public final RelativeLayout root;

    @NonNull
    public final CroppingImageView image;

    @NonNull
    public final CircularProgressIndicator progress;

    /**
     * inflate supplies views taken from one inflated tree; other callers get no checking here.
     */
    public CropProgressBinding(@NonNull RelativeLayout root, @NonNull CroppingImageView image,
                                @NonNull CircularProgressIndicator progress) {
        this.root = root;
        this.image = image;
        this.progress = progress;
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
    public static CropProgressBinding inflate(@NonNull LayoutInflater inflater) {
        View root = inflater.inflate(R.layout.crop_progress, null, false);
        CroppingImageView image = ViewBindings.findChildViewById(root, R.id.image);
        if (image == null) {
            throw missingView(root, R.id.image);
        }
        CircularProgressIndicator progress = ViewBindings.findChildViewById(root, R.id.progress);
        if (progress == null) {
            throw missingView(root, R.id.progress);
        }
        // The cast assumes the layout's top element is a RelativeLayout; otherwise a
        // ClassCastException escapes instead of the missing-view error.
        return new CropProgressBinding((RelativeLayout) root, image, progress);
    }
}
