/*
 * Supplies the options menu for the image editing screen, with delete and finish items. When the
 * scanner configuration sets a top bar foreground color, the titles of both items are recolored.
 * Both items are enabled from the fragment's buttonsEnabled flag whenever the menu is prepared.
 * Selections go to the fragment or the host activity. onCreateMenu has to inflate the menu before
 * onPrepareMenu, because both look up the inflated items by id.
 */
package de.dalrerex.sdk.ui

import android.app.Activity
import android.content.Context
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.core.view.MenuProvider

class EditImageMenuProvider(val fragment: EditImageFragment) : MenuProvider {

    override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
        menuInflater.inflate(R.menu.editimage_menu, menu)

        // if the configuration specifies a foreground color we customize our buttons
        ActivityDalrerex.documentScannerConfiguration.colorConfig.colorTopBarForeground?.let {
            val ctx: Context = fragment.requireContext()
            menu.findItem(R.id.action_delete).let { menuItem ->
                val title = menuItem.title
                val s = SpannableString(title)
                // The span runs from 0 to the title length, so the whole title text takes the
                // color that getColorForTheme resolves from the configured value.
                s.setSpan(ForegroundColorSpan(getColorForTheme(ctx, it)), 0, s.length, 0)
                menuItem.title = s
            }
            menu.findItem(R.id.action_finish).let { menuItem ->
                val title = menuItem.title
                val s = SpannableString(title)
                s.setSpan(ForegroundColorSpan(getColorForTheme(ctx, it)), 0, s.length, 0)
                menuItem.title = s
            }
        }
    }

    override fun onPrepareMenu(menu: Menu) {
        super.onPrepareMenu(menu)

        // onPrepareMenu runs each time the menu is prepared, so a change to buttonsEnabled shows
        // only after the menu is prepared again.
        menu.findItem(R.id.action_delete).isEnabled =
            fragment.buttonsEnabled
        menu.findItem(R.id.action_finish).isEnabled =
            fragment.buttonsEnabled
    }

    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.action_delete -> {
                // delete current page
                fragment.showDeleteDialog()
            }
            R.id.action_finish -> {
                // finish with success
                fragment.requireActivity().setResult(Activity.RESULT_OK)
                fragment.requireActivity().finish()
            }
            android.R.id.home -> {
                // handle close event
                fragment.handleClose()
            }
        }
        // Every id returns true, including ids not matched above, so the selection is reported as
        // handled.
        return true
    }

}
