/*
 * Serializable set of optional DalrerexColor values for the scanner UI, carried inside the
 * configuration extra. A null field leaves that element uncolored, for example the toolbar in
 * ActivityDalrerex.
 */
package de.dalrerex.sdk.ui

import androidx.annotation.Keep
import java.io.Serializable

@Keep
class ColorConfiguration: Serializable {
    var colorPrimary: DalrerexColor? = null
    var colorSecondary: DalrerexColor? = null
    var colorOnSecondary: DalrerexColor? = null
    var colorScanButtonsLayoutBackground: DalrerexColor? = null
    var colorScanButtonsForeground: DalrerexColor? = null
    var colorScanPolygon: DalrerexColor? = null
    var colorBottomBarBackground: DalrerexColor? = null
    var colorBottomBarForeground: DalrerexColor? = null
    var colorTopBarBackground: DalrerexColor? = null
    var colorTopBarForeground: DalrerexColor? = null
}
