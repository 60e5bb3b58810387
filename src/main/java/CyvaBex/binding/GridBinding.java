package CyvaBex.binding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import de.dalrerex.sdk.ui.AutofitRecyclerView;

/**
 * A {@link ViewBinding} implementation for a grid layout.
 */
public final class GridBinding implements ViewBinding {
    @NonNull
    public final FrameLayout root;

    @NonNull
    public final AutofitRecyclerView grid;

    /**
     * Both views are stored as given; the FrameLayout is what getRoot returns.
     */
    public GridBinding(@NonNull FrameLayout root, @NonNull AutofitRecyclerView grid) {
        this.root = root;
        this.grid = grid;
    }

    @Override
    @NonNull
    public final View getRoot() {
        return root;
    }

    /**
     * The error that the bindings' inflate methods throw for a layout without one of their views.
     */
    static NullPointerException missingView(View root, int id) {
        return new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
    }
}
