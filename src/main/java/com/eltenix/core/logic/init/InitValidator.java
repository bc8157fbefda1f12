/*
 * Checks init arguments in a fixed order and returns false at the first failure, logging the
 * reason through android.util.Log.
 */
package com.eltenix.core.logic.init;

import android.content.Context;
import android.util.Log;

public class InitValidator {
    public boolean isConfigValid(Context context, String appKey, String secretKey, SdkCore sdkCore) {
        boolean result;

        // A core that is already ready gives false with no log, while a null sdkCore passes this
        // check.
        if (sdkCore != null && sdkCore.isInitialized()) {
            result = false;
        } else if (context == null) {
            Log.e("ElteNix", "Context is null");
            result = false;
        } else if (appKey == null || appKey.equals("")) {
            Log.e("ElteNix", "Application key is null or empty");
            result = false;
        } else if (secretKey == null || secretKey.equals("")) {
            Log.e("ElteNix", "Secret key is null or empty");
            result = false;
        } else {
            result = true;
        }

        return result;
    }
}
