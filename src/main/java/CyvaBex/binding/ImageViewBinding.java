/*
 * Gives typed access to a ConstraintLayout holding a subsampling image view, four buttons and a
 * LinearLayout container. inflate builds it: the layout is inflated detached and each of the six
 * children is looked up by id in a set order. The first one missing aborts with
 * GridBinding.missingView's NullPointerException; otherwise the complete set goes to the
 * constructor. getRoot returns the ConstraintLayout for the caller to place.
 */
package CyvaBex.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.dalrerex.sdk.ui.SubsampleImageView;

import de.dalrerex.sdk.ui.R;

import static CyvaBex.binding.GridBinding.missingView;

/**
 * A {@link ViewBinding} implementation for a layout with an image view and buttons.
 */
public final class ImageViewBinding implements ViewBinding {
    /**
     * Returned by getRoot as a plain View; the field keeps the ConstraintLayout type for callers
     * that need it.
     */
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
     * inflate passes the four buttons in the order it looked them up, so swapping two Button
     * arguments would still compile yet bind the wrong views.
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

    /**
     * Inflates the layout without a parent and binds its views; a layout without one of them fails
     * here, naming the missing id.
     */
    @NonNull
    public static ImageViewBinding inflate(@NonNull LayoutInflater inflater) {
        // Passing no parent leaves the top view unattached; the caller decides where it goes.
        View root = inflater.inflate(R.layout.image_view, null, false);
        Button firstButton = ViewBindings.findChildViewById(root, R.id.firstButton);
        if (firstButton == null) {
            throw missingView(root, R.id.firstButton);
        }
        Button secondButton = ViewBindings.findChildViewById(root, R.id.secondButton);
        if (secondButton == null) {
            throw missingView(root, R.id.secondButton);
        }
        SubsampleImageView imageView = ViewBindings.findChildViewById(root, R.id.imageView);
        if (imageView == null) {
            throw missingView(root, R.id.imageView);
        }
        Button thirdButton = ViewBindings.findChildViewById(root, R.id.thirdButton);
        if (thirdButton == null) {
            throw missingView(root, R.id.thirdButton);
        }
        Button fourthButton = ViewBindings.findChildViewById(root, R.id.fourthButton);
        if (fourthButton == null) {
            throw missingView(root, R.id.fourthButton);
        }
        // The container lookup comes last, so its absence is reported only when all five earlier
        // views were found.
        LinearLayout container = ViewBindings.findChildViewById(root, R.id.container);
        if (container == null) {
            throw missingView(root, R.id.container);
        }
        // Fails with ClassCastException, not the missing-view error, if the layout's top element
        // is not a ConstraintLayout.
        return new ImageViewBinding((ConstraintLayout) root, firstButton, secondButton, imageView, thirdButton, fourthButton, container);
    }
}
