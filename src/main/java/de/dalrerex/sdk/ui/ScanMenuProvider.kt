/*
 * Supplies the scan screen's toolbar menu: it inflates the menu, shows or hides the capture-mode
 * item according to the scanner configuration, and labels it auto or manual from
 * DeviceConfig.bAutomatischAusloesen. Selecting that item flips the same flag, relabels the item
 * and saves DeviceConfig on an IO coroutine. Selecting Up ends the hosting activity with
 * RESULT_CANCELED.
 */
package de.dalrerex.sdk.ui

import android.app.Activity
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem

import androidx.core.view.MenuProvider

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Menu Provider for the Top Menu
 */
class ScanMenuProvider(private val fragment: ScanFragment) : MenuProvider {
    override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
        menuInflater.inflate(R.menu.scan_menu, menu)
        val menuItem = menu.findItem(R.id.action_captureMode)
        // The item is still titled when hidden, so its label always matches the current flag.
        menuItem.isVisible = ActivityDalrerex.documentScannerConfiguration.allowCaptureModeSetting
        menuItem.title = if (DeviceConfig.bAutomatischAusloesen) {
            fragment.getString(R.string.menu_item_capture_auto)
        } else {
            fragment.getString(R.string.menu_item_capture_manual)
        }

        // Get the color from the configuration colorTopBarForeground
        val colorTopBarForeground = ActivityDalrerex.documentScannerConfiguration.colorConfig.colorTopBarForeground
        // With no configured color, the title keeps the theme's default text color.
        if (colorTopBarForeground != null) {
            // Create a new SpannableString with the menu item title
            val spannableString = SpannableString(menuItem.title)

            // Set the foreground color text property to the colorTopBarForeground set in Configuration
            val spanColor = ForegroundColorSpan(getColorForTheme(fragment.requireContext(), colorTopBarForeground))
            // The span runs from index 0 to the title's length, so every character is colored.
            spannableString.setSpan(spanColor, 0, spannableString.length, 0)
            menuItem.setTitle(spannableString)
        }
    }

    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.action_captureMode -> {
                // The flag is flipped first so that the title below and the saved config both use
                // the new value.
                DeviceConfig.bAutomatischAusloesen = !DeviceConfig.bAutomatischAusloesen

                menuItem.title = if (DeviceConfig.bAutomatischAusloesen) {
                    fragment.getString(R.string.menu_item_capture_auto)
                } else {
                    fragment.getString(R.string.menu_item_capture_manual)

                }

                // The save runs in a new IO scope that is not tied to the fragment, so this
                // callback returns at once. A failed write is only logged, and the toggled flag
                // stays in memory.
                CoroutineScope(Dispatchers.IO).launch {
                    if (!DeviceConfig.write()) {
                        Logger.error("FragmentScan DeviceConfig.write() failed")
                    }
                }
            }

            // The Up button cancels the scan.
            android.R.id.home -> {
                // The result is set before finish so it is delivered with the closing activity.
                fragment.requireActivity().setResult(Activity.RESULT_CANCELED)
                fragment.requireActivity().finish()
            }
        }

        // Returns true for every item, including unmatched ids, which marks the selection as
        // handled.
        return true;
    }
}
