/*
 * Reloads the filter fragment's image, and does nothing when binding or imageView is null.
 */
package CyvaBex.coroutines

import de.dalrerex.sdk.ui.FilterFragment

suspend fun reloadFilterImage(fragment: FilterFragment) {
    fragment.binding?.imageView?.loadImage(false)
}
