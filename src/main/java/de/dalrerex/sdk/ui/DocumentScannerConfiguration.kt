package de.dalrerex.sdk.ui

import androidx.annotation.DrawableRes
import androidx.annotation.Keep
import androidx.annotation.StyleRes
import java.io.File
import java.io.Serializable

/**
 * Configuration for the document scanning activity.
 *
 * To customize the selection of the documents you can change the [colorConfig].
 *
 * With [allowCaptureModeSetting] a switch is displayed in the camera view to let the user change the document capturing mode on the fly between quick 'active' mode and the higher
 * quality 'Default' mode.
 *
 * @property theme the style resource "R.style.<yourTheme>"
 * @property onboardingImageSource Allows changing the onboarding image from the default automatic
 * edge detection to the manual edge selection image.
 * @property allowCaptureModeSetting When true a switch is shown in the camera view to switch between 'Default'
 * or 'Active' capturing mode.
 * @property colorConfig Customize the colors in selection mode see [ColorConfiguration].
 * @property pageEditConfig Customize the colors for the edit mode see [PageEditConfiguration].
 * @property preCaptureFocus Set to true to allow refocussing by touching the screen inside the camera view editing mode.
 * @property autoCapture Set to true enable auto capture mode. Can be changed in the camera view when [allowCaptureModeSetting] is allowed.
 * @property multiPage When true multiple pages can be captured.
 * @property source the source of the document capture can be camera or a file system files.[Source]
 * @property sourceImages If [source] is set to [Source.IMPORT] this property holds the images to import
 * @property autoCrop images are cropped automatically after capturing
 * @property defaultScanFilter The default scan filter used for the captured images
 */
@Keep
class DocumentScannerConfiguration : Serializable {

    var pageEditConfig : PageEditConfiguration = PageEditConfiguration()

    @StyleRes var theme: Int = R.style.DalrerexSDK_Theme_Default
    @DrawableRes var onboardingImageSource = R.drawable.hint_edge_detection
    var colorConfig : ColorConfiguration = ColorConfiguration()
    var source: Source = Source.CAMERA
    var sourceImages: List<File> = emptyList()
    var autoCrop: Boolean = true
    var multiPage : Boolean = true
    var preCaptureFocus: Boolean = true
    var allowCaptureModeSetting : Boolean = false

    /**
     * These backing fields are declared before init, so their initializers run first and cannot
     * overwrite what init sets.
     */
    private var _autoCapture: Boolean = true
    var autoCapture : Boolean
        get() = _autoCapture
        // also forwards the value to the device configuration
        set(value) {
            _autoCapture = value
            // This is shared state outside the instance, so the last value set on any
            // configuration wins.
            DeviceConfig.bAutomatischAusloesen = value
        }

    private var _defaultScanFilter: ScanFilter = ScanFilter.ILLUSTRATION
    var defaultScanFilter : ScanFilter
        get() = _defaultScanFilter
        set(value) {
            _defaultScanFilter = value
            // Stores the filter's value() rather than the enum, in shared state, so the last value
            // set wins.
            ImageManager.filter = value.value()
        }

    /**
     * Pushes the defaults into DeviceConfig and ImageManager on every construction, so a new
     * configuration resets values an earlier one set. Java deserialization runs neither this block
     * nor the setters.
     */
    init {
        autoCapture = true
        defaultScanFilter = ScanFilter.ILLUSTRATION
    }
}
