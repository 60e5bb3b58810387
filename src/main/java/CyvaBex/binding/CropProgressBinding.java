package CyvaBex.binding;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.progressindicator.CircularProgressIndicator;

import de.dalrerex.sdk.ui.CroppingImageView;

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
     * The three views are stored as given, and the RelativeLayout passed first becomes the root.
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
}
