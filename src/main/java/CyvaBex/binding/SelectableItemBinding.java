/*
 * Binds a selectable item layout: a ConstraintLayout with a check box, a frame, a subsampling
 * image view and a nested RecyclerView. inflate inflates it detached and verifies the four
 * children in order. It throws GridBinding.missingView's error for the first absent one, and
 * otherwise returns a binding whose final fields point into that single tree.
 */
package CyvaBex.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.dalrerex.sdk.ui.SubsampleImageView;

import de.dalrerex.sdk.ui.R;

import static CyvaBex.binding.GridBinding.missingView;

/**
 * A {@link ViewBinding} implementation for a selectable item layout.
 */
public final class SelectableItemBinding implements ViewBinding {
    @NonNull
    public final ConstraintLayout root;

    @NonNull
    public final CheckBox checkBox;

    @NonNull
    public final FrameLayout frame;

    @NonNull
    public final SubsampleImageView imageView;

    @NonNull
    public final RecyclerView recyclerView;

    /**
     * The final fields tie a binding to exactly one view tree, so each inflated item needs its own
     * instance. The views are taken unchecked.
     */
    public SelectableItemBinding(@NonNull ConstraintLayout root,
                                  @NonNull CheckBox checkBox,
                                  @NonNull FrameLayout frame,
                                  @NonNull SubsampleImageView imageView,
                                  @NonNull RecyclerView recyclerView) {
        this.root = root;
        this.checkBox = checkBox;
        this.frame = frame;
        this.imageView = imageView;
        this.recyclerView = recyclerView;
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
    public static SelectableItemBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflated with no parent and not attached; the caller owns placing the returned root.
        View root = inflater.inflate(R.layout.selectable_item, null, false);
        CheckBox checkBox = ViewBindings.findChildViewById(root, R.id.checkBox);
        if (checkBox == null) {
            throw missingView(root, R.id.checkBox);
        }
        FrameLayout frame = ViewBindings.findChildViewById(root, R.id.frame);
        if (frame == null) {
            throw missingView(root, R.id.frame);
        }
        SubsampleImageView imageView = ViewBindings.findChildViewById(root, R.id.imageView);
        if (imageView == null) {
            throw missingView(root, R.id.imageView);
        }
        // Last check; a layout lacking both frame and recyclerView reports only frame, since frame
        // is checked first.
        RecyclerView recyclerView = ViewBindings.findChildViewById(root, R.id.recyclerView);
        if (recyclerView == null) {
            throw missingView(root, R.id.recyclerView);
        }
        // A top element other than ConstraintLayout surfaces here as a ClassCastException.
        return new SelectableItemBinding((ConstraintLayout) root, checkBox, frame, imageView, recyclerView);
    }
}
