/*
 * Application object that starts Adjust tracking at launch when a token is configured, and gives
 * the guide's content language from resources.
 */
package com.fenlara.lib;

import android.app.Application;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.darteq.U5149418223304704A6444718686732288.R;

public class M2aApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        String token = getString(R.string.adjust_app_token);
        // An empty token resource leaves Adjust uninitialised.
        if (!token.isEmpty()) {
            Adjust.onCreate(new AdjustConfig(this, token, AdjustConfig.ENVIRONMENT_PRODUCTION));
        }
    }

    /** The language of the guide's content, which is not always the device's. */
    public String getLanguage() {
        return getString(R.string.config_language);
    }
}
