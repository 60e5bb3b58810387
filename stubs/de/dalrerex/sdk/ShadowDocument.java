// Stand-in for the maker's native image engine, which can't be had; used only under the
// Robolectric host. Answers Document.pageCount from the stand-in engine's scan stack.
package de.dalrerex.sdk;

import de.dalrerex.sdk.ui.StandInEngine;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "de.dalrerex.sdk.Document", isInAndroidSdk = false)
public class ShadowDocument {
    @Implementation
    protected int pageCount() {
        return StandInEngine.pageCount();
    }
}
