/*
 * Handles the home button for ReorderPagesFragment with an empty menu. It goes to the current page
 * again, then pops the back stack.
 */
package CyvaBex.coroutines

import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.core.view.MenuProvider
import de.dalrerex.sdk.ui.LibHelper
import de.dalrerex.sdk.ui.ReorderPagesFragment

internal class ReorderMenuProvider(private val owner: ReorderPagesFragment) : MenuProvider {
    override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {

    }

    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        if (menuItem.itemId == android.R.id.home) {
            // Always re-syncs the current page, unlike FilterMenuProvider, which may skip it.
            LibHelper.imageGoToPage(LibHelper.imageNAktPage(), true)
            owner.parentFragmentManager.popBackStack()
        }
        // Returns true for every item, so each selection counts as handled.
        return true
    }
}
