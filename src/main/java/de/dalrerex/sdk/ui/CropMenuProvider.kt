/*
 * Supplies the cropping screen's toolbar menu. It inflates the crop menu, tints its icons from the
 * configured top bar color, and turns each item selection into an action on the owning
 * PageCroppingFragment. Depending on the item, a selection steps back to the current page, resets
 * the crop corners on the image view, recomputes a clipping from the current quadrilateral, or
 * runs the save through the fragment's loadAktPageColorMode. The handlers reach the views through
 * fragment.getBinding(), so they depend on the fragment's view existing. The fragment registers
 * this provider with its view lifecycle owner at RESUMED to keep that true.
 */
package de.dalrerex.sdk.ui

import android.content.res.Configuration
import android.graphics.Color
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.core.view.MenuProvider
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// CropMenuProvider implements MenuProvider
class CropMenuProvider(
    val fragment: PageCroppingFragment
    ) : MenuProvider {
    override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.crop_menu, menu)
        val configuration = ActivityDalrerex.documentScannerConfiguration
        // Tinting happens only when a foreground color is configured, and items without an icon
        // are skipped. The night mode bits pick the variant: with UI_MODE_NIGHT_YES set in uiMode,
        // the dark string is parsed, otherwise the light one.
        configuration.colorConfig.colorTopBarForeground?.let { color ->
            for (i in 0 until menu.size()) {
                menu.getItem(i).icon?.let {
                    val nightModeFlags = fragment.requireContext().resources.configuration.uiMode and
                            Configuration.UI_MODE_NIGHT_MASK
                    val isDarkMode = nightModeFlags == Configuration.UI_MODE_NIGHT_YES
                    it.setTint(Color.parseColor(if (isDarkMode) color.dark else color.light))
                }
            }
        }
    }

    /**
     * Every path returns true, including unknown ids and caught exceptions, so a selection is
     * always reported as consumed and is never passed on to other menu handlers.
     */
    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        try {
            val id = menuItem.itemId
            when (id) {
                android.R.id.home -> {
                    // Home button (Zurück Pfeil) oben links
                    val imageNAktPage: Int = LibHelper.imageNAktPage()
                    LibHelper.imageGoToPage(imageNAktPage, true)
                    fragment.parentFragmentManager.popBackStack()
                }
                R.id.action_full_rect -> {
                    fragment.getBinding()!!.let {
                        // Invalidating right after the reset makes the view redraw its new corners
                        // at once.
                        it.image.resetCorners()
                        it.image.invalidate()
                        return@onMenuItemSelected true
                    }
                }
                R.id.action_load_crop -> {
                    // Order matters here: the page size is updated and the quadrilateral reset
                    // before its four points are read and passed to imageCalcCliping. A failed
                    // calculation is only logged, and the view corners are still reset with
                    // padding and redrawn.
                    ImageManager.updatePageSize()
                    ImageManager.aktRaute.reset()
                    val points = ImageManager.aktRaute.points
                    if (!LibHelper.imageCalcCliping(points[0], points[1], points[2], points[3])) {
                        Logger.error("FragmentCroppingPage menu load crop ImageManager.calcCliping() failed")
                    }
                    fragment.getBinding()!!.let {
                        it.image.resetCornersWithPadding()
                        it.image.invalidate()
                        return@onMenuItemSelected true
                    }
                }
                R.id.action_finish -> {
                    // Disabling the item keeps a second tap from starting another save while one
                    // runs. It is enabled again only on failure, because success leaves the
                    // screen.
                    menuItem.isEnabled = false
                    fragment.getBinding()!!.progress.show()
                    // Aktuelle Seite auf das übergebene Cropping anpassen.

                    // The save runs on IO; its result is handled on the main thread only while the
                    // cropping view still exists, so leaving the screen meanwhile ends the job.
                    fragment.viewLifecycleOwner.lifecycleScope.launch {
                        val saveResult = withContext(Dispatchers.IO) { fragment.loadAktPageColorMode() }
                        // A false result hides the progress again and re-enables the item so the
                        // user can retry.
                        if (saveResult) fragment.parentFragmentManager.popBackStack() else {
                            fragment.getBinding()!!.progress.hide()
                            menuItem.isEnabled = true
                        }
                    }
                    return true
                }
                else -> {
                    return true
                }
            }

            return true
        } catch (e: Exception) {
            // Any exception from the handlers above, including a null binding hit by the !! calls,
            // is logged with the item id instead of propagating.
            Logger.error(
                "FragmentPageCropping onMenuItemSelected " +
                        "id: ${menuItem.itemId} " +
                        "Exception: $e"
            )
            return true
        }
    }

}
