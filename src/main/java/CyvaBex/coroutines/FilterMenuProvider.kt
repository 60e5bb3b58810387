/*
 * Handles only the toolbar home button for a FilterFragment and adds no menu items. If the
 * fragment's checkbox is checked, it runs FilterAllPagesCoroutine in the fragment's scope and pops
 * the back stack when that job ends. Otherwise it re-syncs the current page unless skipPageSync is
 * set, then pops at once.
 */
package CyvaBex.coroutines

import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.core.view.MenuProvider
import de.dalrerex.sdk.ui.FilterAllPagesCoroutine
import de.dalrerex.sdk.ui.FilterFragment
import de.dalrerex.sdk.ui.LibHelper
import kotlinx.coroutines.async

class FilterMenuProvider(private val fragment: FilterFragment) : MenuProvider {
    override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {

    }

    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        if (menuItem.itemId == android.R.id.home) {
            if (fragment.binding!!.checkBox.isChecked) {
                fragment.scope.async {
                    FilterAllPagesCoroutine(fragment).run()
                }.invokeOnCompletion {
                    fragment.parentFragmentManager.popBackStack()
                }
            } else {
                // FilterSelectionListener sets skipPageSync after a filter pick, which skips this
                // page re-sync.
                if (!fragment.skipPageSync) {
                    LibHelper.imageGoToPage(LibHelper.imageNAktPage(), true)
                }
                fragment.parentFragmentManager.popBackStack()
            }
        }
        return true
    }
}
