// Stand-in for the maker's native image engine, which can't be had; used only under the
// Robolectric host. Answers DalrerexSDK.getLastError from the stand-in engine.
package de.dalrerex.sdk;

import de.dalrerex.sdk.ui.StandInEngine;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "de.dalrerex.sdk.DalrerexSDK", isInAndroidSdk = false)
public class ShadowDalrerexSDK {
    @Implementation
    protected String getLastError() {
        return StandInEngine.lastError();
    }
}
