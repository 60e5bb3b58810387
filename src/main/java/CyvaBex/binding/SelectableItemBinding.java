package CyvaBex.binding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import de.dalrerex.sdk.ui.SubsampleImageView;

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
     * Each view is stored as passed. The NonNull annotations only declare intent, and nothing here
     * rejects null.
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

}
