package CyvaBex.coroutines

import de.dalrerex.sdk.ui.BatchWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Polls every 100 ms until one of the element lists has been emptied.
internal class WaitForElementsLambda : suspend (CoroutineScope) -> Unit {

   override suspend fun invoke(scope: CoroutineScope) {
      // Returns at once if either list is already empty; delay suspends instead of blocking the
      // thread.
      while (!BatchWorker.mBatchElements.isEmpty() && !BatchWorker.mRautenElements.isEmpty()) {
         delay(100)
      }
   }
}
