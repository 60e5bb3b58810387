package CyvaBex.binding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import de.dalrerex.sdk.ui.SubsampleImageView;

/**
 * A {@link ViewBinding} implementation for a layout with an image view and buttons.
 */
public final class ImageViewBinding implements ViewBinding {
    @NonNull
    public final ConstraintLayout root;

    @NonNull
    public final Button firstButton;

    @NonNull
    public final Button secondButton;

    @NonNull
    public final SubsampleImageView imageView;

    @NonNull
    public final Button thirdButton;

    @NonNull
    public final Button fourthButton;

    @NonNull
    public final LinearLayout container;

    /**
     * Views are stored as passed, with no null checks. Four parameters share the type Button, so a
     * call that swaps any of them still compiles.
     */
    public ImageViewBinding(@NonNull ConstraintLayout root,
                             @NonNull Button firstButton,
                             @NonNull Button secondButton,
                             @NonNull SubsampleImageView imageView,
                             @NonNull Button thirdButton,
                             @NonNull Button fourthButton,
                             @NonNull LinearLayout container) {
        this.root = root;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.imageView = imageView;
        this.thirdButton = thirdButton;
        this.fourthButton = fourthButton;
        this.container = container;
    }

    @Override
    @NonNull
    public final View getRoot() {
        return root;
    }
}
