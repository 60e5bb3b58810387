/*
 * Shows the current document page for editing, with a bottom bar of up to four action buttons,
 * each shown only when its pageEditConfig flag allows it. On view creation it disables the buttons
 * and runs ImportImageOnDemand on a main-thread scope. When that job completes, it starts
 * LoadImageLoop and turns the buttons and options menu back on. Back presses go to handleClose,
 * which either finishes the activity for image sources or drops the current page in single-page
 * mode and pops the back stack. Delete, rotate and import-error paths hand work to coroutine
 * classes that receive this fragment.
 */
package de.dalrerex.sdk.ui

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.commit
import androidx.lifecycle.Lifecycle
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import com.google.android.material.transition.MaterialSharedAxis
import de.dalrerex.sdk.Document
import CyvaBex.binding.ImageViewBinding
import CyvaBex.coroutines.showErrorAndCancelEditing
import CyvaBex.coroutines.awaitErrorDialog
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class EditImageFragment : Fragment() {

    companion object {
        var instanceCount = 0
    }

    /**
     * Set in onCreateView and cleared in onDestroyView, so every `!!` access here assumes the view
     * currently exists.
     */
    internal var viewBinding: ImageViewBinding? = null
    /**
     * Launched jobs run on the main thread. The scope is cancelled in onDestroy, not
     * onDestroyView, so its jobs can outlive the view.
     */
    private val scope = MainScope()
    var isImporting = false
    /**
     * Set to true by reportFailedImports only when every found image failed.
     */
    internal var importFailed = false
    /**
     * Evaluated once when the fragment is constructed. It is true for IMAGE, GALLERY and
     * GALLERY_MULTIPLE sources and selects the branch taken in handleClose.
     */
    val fromImageSource = ActivityDalrerex.documentScannerConfiguration.source == Source.IMAGE || ActivityDalrerex.documentScannerConfiguration.source == Source.GALLERY || ActivityDalrerex.documentScannerConfiguration.source == Source.GALLERY_MULTIPLE
    var isBusy = false
    /**
     * Tracks whether the four bar buttons are enabled. Each change is followed by invalidateMenu
     * so the options menu is rebuilt.
     */
    var buttonsEnabled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Entering and reentering use the forward Z-axis motion, while return and exit use the
        // backward motion.
        enterTransition = MaterialSharedAxis(MaterialSharedAxis.Z, true)
        reenterTransition = MaterialSharedAxis(MaterialSharedAxis.Z, true)
        returnTransition = MaterialSharedAxis(MaterialSharedAxis.Z, false)
        exitTransition = MaterialSharedAxis(MaterialSharedAxis.Z, false)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // The cast and `!!` require the host to be an AppCompatActivity with a support action bar;
        // otherwise this line throws.
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        requireActivity().title = ""
        (requireActivity() as AppCompatActivity).supportActionBar!!.show()
        viewBinding = ImageViewBinding.inflate(layoutInflater)

        return viewBinding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupActionButtons()

        // The provider is bound to the view lifecycle and the RESUMED state, so it is removed when
        // the view drops below that state.
        requireActivity().addMenuProvider(
            EditImageMenuProvider(this), viewLifecycleOwner, Lifecycle.State.RESUMED
        )

        val context = requireContext()
        val colorConfig = ActivityDalrerex.documentScannerConfiguration.colorConfig
        val bottomBarBackgroundColor = colorConfig.colorBottomBarBackground
        // The configured light or dark string is chosen by the night-mode bits of uiMode.
        // Color.parseColor throws IllegalArgumentException if the string cannot be parsed.
        if (bottomBarBackgroundColor != null) {
            val isDarkMode =
                (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
            val bottomBarBackgroundColorTheme =
                if (isDarkMode) bottomBarBackgroundColor.dark else bottomBarBackgroundColor.light
            val bottomBarBackgroundColorInt =
                Color.parseColor(bottomBarBackgroundColorTheme)

            viewBinding!!.container.backgroundTintList =
                ColorStateList.valueOf(bottomBarBackgroundColorInt)
        }
        val bottomBarForegroundColor = colorConfig.colorBottomBarForeground
        if (bottomBarForegroundColor != null) {
            val isDarkMode =
                (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
            val bottomBarForegroundColorTheme =
                if (isDarkMode) bottomBarForegroundColor.dark else bottomBarForegroundColor.light
            val bottomBarForegroundColorInt = Color.parseColor(bottomBarForegroundColorTheme)

            // The same foreground color tints both the text and the icon of all four buttons. The
            // MaterialButton cast is needed to reach iconTint.
            viewBinding!!.firstButton.setTextColor(
                ColorStateList.valueOf(
                    bottomBarForegroundColorInt
                )
            )
            (viewBinding!!.firstButton as MaterialButton).iconTint =
                ColorStateList.valueOf(bottomBarForegroundColorInt)
            viewBinding!!.fourthButton.setTextColor(
                ColorStateList.valueOf(
                    bottomBarForegroundColorInt
                )
            )
            (viewBinding!!.fourthButton as MaterialButton).iconTint =
                ColorStateList.valueOf(bottomBarForegroundColorInt)
            viewBinding!!.secondButton.setTextColor(
                ColorStateList.valueOf(
                    bottomBarForegroundColorInt
                )
            )
            (viewBinding!!.secondButton as MaterialButton).iconTint =
                ColorStateList.valueOf(bottomBarForegroundColorInt)
            viewBinding!!.thirdButton.setTextColor(
                ColorStateList.valueOf(
                    bottomBarForegroundColorInt
                )
            )
            (viewBinding!!.thirdButton as MaterialButton).iconTint =
                ColorStateList.valueOf(bottomBarForegroundColorInt)
        }

        // All buttons start disabled, so no page action can be started while the import is still
        // running.
        viewBinding?.apply {
            firstButton.isEnabled = false
            fourthButton.isEnabled = false
            secondButton.isEnabled = false
            thirdButton.isEnabled = false
            buttonsEnabled = false
            activity?.invalidateMenu()
        }

        // invokeOnCompletion fires whether the import finishes, throws or is cancelled. The
        // handler uses `?.` because the view may already be destroyed by then, and a launch on an
        // already cancelled scope does not run.
        scope.launch { ImportImageOnDemand(this@EditImageFragment).run() }.invokeOnCompletion {
            scope.launch { LoadImageLoop(this@EditImageFragment, true).run() }
            viewBinding?.apply {
                firstButton.isEnabled = true
                fourthButton.isEnabled = true
                secondButton.isEnabled = true
                thirdButton.isEnabled = true
                buttonsEnabled = true
                activity?.invalidateMenu()
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The callback is created enabled and registered with this fragment as lifecycle owner, so
        // it only intercepts back presses while the fragment is at least STARTED.
        val fragmentCallback =
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    handleClose()
                }
            }

        requireActivity().onBackPressedDispatcher.addCallback(
            this, fragmentCallback
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The image view is disposed while the binding is still set, and only then is the binding
        // released.
        viewBinding!!.imageView.dispose()
        viewBinding = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels every job launched on this scope, including a still-running LoadImageLoop.
        scope.cancel()
    }

    fun setupActionButtons() {
        // The default ShapeAppearanceModel gives square corners. The shadow is always drawn, with
        // a 4dp offset and an 8dp radius converted through Helper.dpToPx.
        val materialShapeDrawable = MaterialShapeDrawable(
            ShapeAppearanceModel.builder().build()
        )

        // resolve the bottom bar color from the configured SDK theme, not the fragment's own theme
        materialShapeDrawable.fillColor = ColorStateList.valueOf(
            resolveThemeColor(requireContext(), R.attr.dalrerex_colorBottomBarBackground)
        )
        materialShapeDrawable.setShadowCompatibilityMode(MaterialShapeDrawable.SHADOW_COMPAT_MODE_ALWAYS)
        materialShapeDrawable.setShadowVerticalOffset(Helper.dpToPx(4))
        materialShapeDrawable.setShadowRadius(Helper.dpToPx(8))
        viewBinding!!.container.background = materialShapeDrawable

        // Each button's click listener is attached only when its configuration flag makes it
        // visible.
        viewBinding!!.fourthButton.apply {
            visibility =
                if (ActivityDalrerex.documentScannerConfiguration.pageEditConfig.allowPageRotation) View.VISIBLE else View.GONE
            if (visibility == View.VISIBLE) {
                setOnClickListener { //onRotate
                    // The lock only covers launching the job. The rotation coroutine itself runs
                    // later on the main thread, outside the lock.
                    synchronized(this@EditImageFragment) {
                        scope.launch { RotatePageCoroutine(this@EditImageFragment).run() }
                    }
                }
            }
        }
        viewBinding!!.secondButton.apply {
            visibility =
                if (ActivityDalrerex.documentScannerConfiguration.pageEditConfig.allowPageFilter) View.VISIBLE else View.GONE
            if (visibility == View.VISIBLE) {
                setOnClickListener { //openFilterPage
                    // Replaces this fragment in fragment_container_view and adds the change to the
                    // back stack, so Back returns here.
                    parentFragmentManager.commit {
                        setReorderingAllowed(true)
                        replace(R.id.fragment_container_view, FilterFragment::class.java, null)
                        addToBackStack(null)
                    }
                }
            }
        }
        viewBinding!!.thirdButton.apply {
            visibility =
                if (ActivityDalrerex.documentScannerConfiguration.pageEditConfig.allowPageArrangement) View.VISIBLE else View.GONE
            if (visibility == View.VISIBLE) {
                setOnClickListener { //openOrderPage
                    parentFragmentManager.commit {
                        setReorderingAllowed(true)
                        replace(
                            R.id.fragment_container_view,
                            ReorderPagesFragment::class.java,
                            null
                        )
                        addToBackStack(null)
                    }
                }
            }
        }
        viewBinding!!.firstButton.apply {
            visibility =
                if (ActivityDalrerex.documentScannerConfiguration.pageEditConfig.allowPageCropping) View.VISIBLE else View.GONE
            if (visibility == View.VISIBLE) {
                setOnClickListener { //openCropPage
                    parentFragmentManager.commit {
                        setReorderingAllowed(true)
                        replace(R.id.fragment_container_view, PageCroppingFragment::class.java, null)
                        addToBackStack(null)
                    }
                }
            }
        }

        // When all four buttons are hidden, the whole bar container is hidden as well.
        if (viewBinding!!.fourthButton.visibility == View.GONE && viewBinding!!.secondButton.visibility == View.GONE && viewBinding!!.thirdButton.visibility == View.GONE && viewBinding!!.firstButton.visibility == View.GONE) {
            viewBinding!!.container.visibility = View.GONE
        }
    }

    /**
     * With exactly one page, the page is deleted at once without a choice. Otherwise a list offers
     * index 0 (current page) or index 1 (all pages). For example, with three pages, tapping the
     * second item gives which == 1 and runs DeleteAllPagesCoroutine. Cancel does nothing.
     */
    fun showDeleteDialog() {
        if (Document.pageCount() == 1) {
            scope.launch { DeletePageCoroutine(this@EditImageFragment).run() }
        } else {
            val deleteCurrentPage = getString(R.string.delete_current_page)
            val deleteAllPages = getString(R.string.delete_all_pages)
            val builder = MaterialAlertDialogBuilder(requireActivity(), R.style.AlertDialogTheme)
                .setItems(arrayOf(deleteCurrentPage, deleteAllPages)) { _: DialogInterface, which: Int ->
                    if (which == 0) { //delete single page
                        scope.launch { DeletePageCoroutine(this@EditImageFragment).run() }
                    } else { //delete whole document
                        scope.launch { DeleteAllPagesCoroutine(this@EditImageFragment).run() }
                    }
                }.setNegativeButton(getString(de.dalrerex.sdk.R.string.cancel)) { _: DialogInterface, _: Int ->
                }
            val dialog = builder.create()
            // AlertDialog.getButton returns the button only after show, so the negative button is
            // colored after this call.
            dialog.show()

            val primaryColor = ActivityDalrerex.documentScannerConfiguration.colorConfig.colorPrimary
            if (primaryColor != null) {
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                    getColorForTheme(requireContext(), primaryColor)
                )
            }
        }
    }

    fun handleClose() {
        if (fromImageSource) {
            val activity = this.activity
            if (activity != null) {
                activity.setResult(Activity.RESULT_CANCELED)
                activity.finish()
            }
        } else {
            // In single-page mode, if a page exists, the page at LibHelper.imageNAktPage() is
            // removed before leaving. A failed removal is only logged, and the back stack is still
            // popped.
            if (!ActivityDalrerex.documentScannerConfiguration.multiPage && Document.pageCount() > 0) {
                val pageNumber = LibHelper.imageNAktPage()
                val removeSuccess = LibHelper.imageRemovePage(pageNumber)

                if (!removeSuccess) {
                    Logger.error("FragmentEditImage handleClose LibHelper.imageRemovePage($pageNumber) failed")
                }
            }

            parentFragmentManager.popBackStack()
        }
    }

    /**
     * Returns true only when failedImages equals imagesFound. For example, 3 of 3 failed sets
     * importFailed, launches the error-and-cancel flow on a new MainScope without waiting, and
     * returns true. With 1 of 3, it shows the plural message with count 1, suspends until the
     * dialog coroutine finishes, and returns false. Zero failures out of nonzero found returns
     * false without a dialog. Zero of zero also takes the first branch.
     */
    suspend fun reportFailedImports(failedImages: Int, imagesFound: Int): Boolean {
        if (failedImages == imagesFound) {
            val errorMessage = context?.getString(R.string.error_loading_page)

            val errorDetails =
                "importImageOnDemand from gallery, all images ($failedImages) failed"
            importFailed = true
            MainScope().launch { showErrorAndCancelEditing(this@EditImageFragment, errorMessage, errorDetails) }
            return true
        } else if (failedImages > 0) {
            // The context is captured before suspending, so the dialog receives the same reference
            // even if the fragment detaches meanwhile.
            val context = this.context
            val errorMessage =
                this.context?.resources?.getQuantityString(
                    R.plurals.error_batchscan_with_count,
                    failedImages,
                    failedImages
                )
            val errorDetails =
                "importImageOnDemand from gallery, $failedImages of $imagesFound images failed"
            GlobalScope.async { awaitErrorDialog(context, errorMessage, errorDetails) }.await()
        }

        return false
    }

    /**
     * Returns false for null or empty input and when ImageManager cannot load the bytes. Otherwise
     * it returns true only if both the cut and the filter conversion succeed. Because `&&`
     * short-circuits, imageConvert is skipped after a failed cut.
     */
    fun processImage(orgJPEG: ByteArray?): Boolean {
        if (orgJPEG == null || orgJPEG.isEmpty()) {
            return false
        }

        if (ImageManager.loadOrgJPEGFile(orgJPEG)) {
            // The page-number refresh is scheduled only after a successful load.
            viewBinding!!.imageView.schedulePageNumberUpdate()

            // With autoCrop, the page size is updated before the corners are reset and clipped.
            // The clipped corners, in page units, are then scaled by imageScaleX and imageScaleY into
            // image pixels before the cut.
            if (ActivityDalrerex.documentScannerConfiguration.autoCrop) {
                ImageManager.updatePageSize()
                ImageManager.aktRaute.reset()
                LibHelper.imageCalcCliping(
                    ImageManager.aktRaute.points[0], ImageManager.aktRaute.points[1],
                    ImageManager.aktRaute.points[2], ImageManager.aktRaute.points[3]
                )
                ImageManager.aktRaute.scale(ImageManager.imageScaleX, ImageManager.imageScaleY)
            } else {
                // Without autoCrop, the cut below uses the reset corners, with no clipping or
                // scaling.
                ImageManager.aktRaute.reset()
            }

            // The four corners of aktRaute are passed as x,y pairs in index order 0 to 3.
            return LibHelper.imageCut(
                ImageManager.aktRaute.points[0].x, ImageManager.aktRaute.points[0].y,
                ImageManager.aktRaute.points[1].x, ImageManager.aktRaute.points[1].y,
                ImageManager.aktRaute.points[2].x, ImageManager.aktRaute.points[2].y,
                ImageManager.aktRaute.points[3].x, ImageManager.aktRaute.points[3].y
            ) && LibHelper.imageConvert(ImageManager.filter)
        }

        return false
    }
}
