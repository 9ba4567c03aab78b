/*
 * Reports lifecycle and game events to Facebook App Events. init initializes the SDK with the
 * application context and creates the shared logger, so it must run first. onResume and onPause
 * activate and deactivate the app against the stored activity. Each event method builds a Bundle
 * on the UI thread and logs it through that logger.
 */
package com.aries.icefire;

import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;

import org.cocos2dx.lua.AppActivity;

public class FaceBook {
    private static AppActivity _gameActivity = null;
    private static String Tag = "FaceBook";
    private static AppEventsLogger Logger = null;

    public static void init(final AppActivity activity) {
        _gameActivity = activity;
        FacebookSdk.sdkInitialize(_gameActivity.getApplicationContext());
        Logger = AppEventsLogger.newLogger(_gameActivity);
    }

    public static void onResume() {
        AppEventsLogger.activateApp(_gameActivity);
    }

    public static void onPause() {
        AppEventsLogger.deactivateApp(_gameActivity);
    }

    public static void onRegistration(final String roleId,final String roleName,final int serverId) {
        _gameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle parameters = new Bundle();
                // All three values are packed as text into the single registration-method
                // parameter. For example, roleId 42, roleName Ann and serverId 3 give "roleId:42
                // roleName:Ann serverId:3".
                parameters.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD,"roleId:" + roleId + " roleName:" + roleName
                        + " serverId:" + serverId);
                Logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, parameters);
            }
        });
    }

    // price is given in cents
    public static void onPurchase(final String roleId,final String roleName,final int price,final int product_id,final int serverId) {
        _gameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle parameters = new Bundle();
                parameters.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, "USD");
                parameters.putInt(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, 1);
                parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "diamond");
                parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, "product_" + product_id);
                // The logged value is the price in dollars: 1999 cents logs 19.99, in the USD
                // currency set above. Each purchase counts as one item with the content id
                // product_ plus the id, for example product_3.
                Logger.logEvent(AppEventsConstants.EVENT_NAME_PURCHASED, ((double)price)/100, parameters);
            }
        });
    }
}
