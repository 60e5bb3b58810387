package CyvaBex.coroutines

import de.dalrerex.sdk.ui.ScanFragment
import kotlinx.coroutines.CoroutineScope

// Clears the polygon overlay of the scan fragment and starts its animation again.
class RestartOverlayLambda(
   private val controller: ScanFragment
) : suspend (CoroutineScope) -> Unit {

   override suspend fun invoke(scope: CoroutineScope) {
       // Throws NullPointerException if polygonOverlay is not set; the overlay is cleared before
       // its animation restarts.
       controller.polygonOverlay!!.clear()
       controller.polygonOverlay!!.startAnimating()
   }
}
