/*
 * Forwards game lifecycle and analytics calls to the Adjust SDK. init must run first: it stores
 * the activity that onRegistration and onPurchase use to post their work to the UI thread, and it
 * passes the launch intent's URI to Adjust. onResume and onPause pass straight through. Each event
 * method copies its arguments into callback parameters and then tracks the event.
 */
package com.aries.icefire;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

import org.cocos2dx.lua.AppActivity;

public class AdjustEx {
    private static AppActivity _gameActivity = null;
    private static String Tag = "AdjustEx";

    /**
     * Must be called before onRegistration or onPurchase, because both dereference the stored
     * activity.
     */
    public static void init(final AppActivity activity) {
        _gameActivity = activity;
        Intent intent = activity.getIntent();
        Uri data = intent.getData();
        Adjust.appWillOpenUrl(data);

    }

    public static void onResume() {
    	Adjust.onResume();
    }

    public static void onPause() {
    	Adjust.onPause();
    }

    public static void onRegistration(final String roleId,final String roleName,final int serverId) {
	    _gameActivity.runOnUiThread(new Runnable() {
	    	@Override
	    	public void run() {
	    		Log.d(Tag, "onRegistration");
	    		AdjustEvent event = new AdjustEvent("YOUR_REGISTRATION_EVENT_TOKEN");
                event.addCallbackParameter("roleId", roleId);
                event.addCallbackParameter("roleName", roleName);
                // serverId is concatenated into a String because callback parameters take string
                // values.
                event.addCallbackParameter("serverId", "" + serverId);
	          	Adjust.trackEvent(event);
	    	}
	    });
    }

    // price is given in cents
    public static void onPurchase(final String roleId,final String roleName,final int price,final int product_id,final int serverId) {
    	_gameActivity.runOnUiThread(new Runnable() {
	    	@Override
	    	public void run() {
	    		Log.d(Tag, "onPurchase");
                AdjustEvent event = new AdjustEvent("YOUR_PURCHASE_EVENT_TOKEN");
                event.addCallbackParameter("roleId", roleId);
                event.addCallbackParameter("roleName", roleName);
                event.addCallbackParameter("serverId", "" + serverId);
                // Converts cents to dollars, so a price of 499 is tracked as 4.99 USD.
                event.setRevenue(((double)price)/100, "USD");
        		Adjust.trackEvent(event);
	    	}
	    });
    }
}
