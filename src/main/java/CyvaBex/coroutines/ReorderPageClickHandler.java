/*
 * Handles a page click from the reorder screen by going to that page through LibHelper and then
 * popping the fragment's parent back stack. Any exception is caught and logged with the page
 * number. If the page change throws, the pop is skipped.
 */
package CyvaBex.coroutines;

import de.dalrerex.sdk.ui.LibHelper;
import de.dalrerex.sdk.ui.Logger;
import de.dalrerex.sdk.ui.ReorderPagesFragment;

public final class ReorderPageClickHandler implements PageClickListener {
    public final ReorderPagesFragment fragment;

    public ReorderPageClickHandler(ReorderPagesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onPageClick(int pageNumber) {
        try {
            LibHelper.INSTANCE.imageGoToPage(pageNumber, true);
            fragment.getParentFragmentManager().popBackStack();
        } catch (Exception e) {
            Logger.INSTANCE.error$Dalrerex_SDK_UI_release("FragmentReorderPages onReorderPageItemClick page number " + pageNumber + " got Exception: " + e);
        }

    }
}
