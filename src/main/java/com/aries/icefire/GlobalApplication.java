/*
 * Configures and starts Adjust when the application process is created, before any activity. It
 * uses the production environment, allows sending in the background, and logs verbosely.
 */
package com.aries.icefire;

import android.app.Application;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;

public class GlobalApplication extends Application {
	 
    @Override
    public void onCreate() {
        super.onCreate();
 
        String appToken = "YOUR_ADJUST_APP_TOKEN";
        String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
        AdjustConfig config = new AdjustConfig(this, appToken, environment);
        config.setSendInBackground(true);
        config.setLogLevel(LogLevel.VERBOSE); // enable all logging
        Adjust.onCreate(config);
    }
}
