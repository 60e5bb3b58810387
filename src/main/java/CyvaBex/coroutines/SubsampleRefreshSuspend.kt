package CyvaBex.coroutines

import de.dalrerex.sdk.ui.FilterFragment

suspend fun SubsampleRefreshSuspend(fragment: FilterFragment) {
    // Does nothing when binding or imageView is null.
    fragment.binding?.imageView?.loadImage(false)
}
