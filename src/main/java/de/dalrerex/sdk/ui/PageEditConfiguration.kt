/*
 * Serializable switches for which page edits are offered and how the arrangement grid shows pages;
 * every edit starts enabled.
 */
package de.dalrerex.sdk.ui

import androidx.annotation.Keep
import java.io.Serializable

@Keep
class PageEditConfiguration : Serializable {
    var allowPageRotation = true
    var allowPageFilter = true
    var allowPageArrangement = true
    var allowPageCropping = true
    internal var pageArrangementColumnWidth = 140
    var pageArrangementShowDeleteButton = false
    var pageArrangementShowPageNumber = true
}
