/*
 * Wraps Google Play in-app billing for the game as a lazily created singleton around an IabHelper.
 * onCreate must run after setGameActivity: it builds the product table, starts helper setup, and
 * on success marks the service ready and registers for inventory-change broadcasts. Purchases
 * start in payForProduct and come back through the activity's onActivityResult into the purchase
 * listener, and inventory queries report owned items the same way. Both paths store the latest
 * purchase in purchaseToConsume and report it to the observer set by setPayCaller. consumeProduct
 * later consumes that stored purchase.
 */
package com.aries.icefire;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.example.android.trivialdrivesample.util.IabBroadcastReceiver;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.cocos2dx.lua.AppActivity;

public class GooglePlay implements IabBroadcastReceiver.IabBroadcastListener {
	
	private static AppActivity _gameActivity = null;
	static final String TAG = "GOOGLE_PLAY";
	/**
	 * Becomes true only when setup finishes successfully on a helper that still exists. Until then
	 * payForProduct, consumeProduct and queryInventory never touch the helper.
	 */
	private Boolean bInitSuccess = false;
	static GooglePlay s_instance = null;
	/**
	 * Maps the game's numeric product ids 1 to 6 to store SKUs. It is filled in onCreate, so every
	 * lookup needs onCreate to have run.
	 */
	private Map<Integer, String> mProductIdMap ; 
	
	private IabHelper mHelper;
	/**
	 * Holds one purchase awaiting consumption. Each successful purchase or owned item found
	 * overwrites it, and consumeProduct clears it once consumption starts.
	 */
	private Purchase purchaseToConsume;
	
	private GooglePlayInterface mObserver;
	
	/**
	 * Creates the shared instance on the first call and returns that same object afterwards, so
	 * all callers share its state.
	 */
	public static GooglePlay getInstance(){
		if (s_instance == null)
			s_instance = new GooglePlay();		
		return s_instance;
	}
	
	IabBroadcastReceiver mBroadcastReceiver; 
	
	public void setGameActivity(AppActivity ga){
		_gameActivity = ga;
	}
	
	public void setPayCaller(GooglePlayInterface observer) {
		mObserver = observer; 
	}
	
    public void onCreate() {    	
    	mProductIdMap = new HashMap<Integer, String>();
    	mProductIdMap.put(1, "com.aries.icefire.googleplay.one");
    	mProductIdMap.put(2, "com.aries.icefire.googleplay.two");
    	mProductIdMap.put(3, "com.aries.icefire.googleplay.three");
    	mProductIdMap.put(4, "com.aries.icefire.googleplay.four");
    	mProductIdMap.put(5, "com.aries.icefire.googleplay.five");
    	mProductIdMap.put(6, "com.aries.icefire.googleplay.six");
    	
    	String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

		mHelper = new IabHelper(_gameActivity, base64EncodedPublicKey);
		
		// Setup is asynchronous, so bInitSuccess stays false until this listener runs. Calls made
		// before then only show the not-started error.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.i(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					complain("Problem setting up in-app billing: " + result);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null)
					return;
				
				bInitSuccess = true;
				// The receiver is registered only after a successful setup, so receivedBroadcast
				// can fire only once mHelper exists.
				mBroadcastReceiver = new IabBroadcastReceiver(GooglePlay.this);
				_gameActivity.registerReceiver(mBroadcastReceiver, new IntentFilter(IabBroadcastReceiver.ACTION));
				Log.i(TAG, "Setup successful. Querying inventory.");
			}
		});

    }
    
    /**
     * Unregisters first, then disposes the helper and sets it to null. Listeners that fire later
     * see the null helper and return early, and the purchase listener reports -1.
     */
    public void onDestroy() {
		if (mBroadcastReceiver != null) {
			_gameActivity.unregisterReceiver(mBroadcastReceiver);
			mBroadcastReceiver = null;
		}
		if (mHelper != null) {
			mHelper.disposeWhenFinished();
			mHelper = null;
		}
    }
    
    /**
     * Returns true only when the helper did not treat the result as a billing result. It returns
     * false when the helper handled it or is already gone. Purchases complete only if the activity
     * forwards its results here.
     */
    public Boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		if (mHelper == null) return false;

		// Pass on the activity result to the helper for handling
		Boolean returnval = false;
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			returnval = true;
		}
		else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
		return returnval;
    }
    
    
    public void payForProduct(Integer id, String roleGuid){
    	if(bInitSuccess != true){ 
    		complain("service not startup");
    	}else{
    		try {
    			// Request code 10001 lets the helper pick out this purchase's result in
    			// onActivityResult, and roleGuid is sent as the purchase's extra data. An id
    			// outside 1 to 6 yields a null SKU from the map.
    			mHelper.launchPurchaseFlow(_gameActivity, mProductIdMap.get(id), 10001,
    					mPurchaseFinishedListener, roleGuid);
    		} catch (IabHelper.IabAsyncInProgressException e) {
    			complain("Error querying inventory. Another async operation in progress.");
    		}
    	}
    }
    
    /**
     * Reverse lookup by linear scan: the SKU stored under key 3 returns 3, and an SKU not in the
     * map returns null.
     */
    public Integer getProductIdBySku(String sku){
    		
    	Iterator productIdIt = mProductIdMap.keySet().iterator();
    	Integer productId;
    	while (productIdIt.hasNext()) {
    		productId = (Integer) productIdIt.next();
    		String val= mProductIdMap.get(productId);
    		if(val.equals(sku)){
    			return productId;
    		}
    	}
		return null;
    	
    }
    
	IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			
			
			Log.i(TAG, "Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null)
				return;

			// Is it a failure?
			if (result.isFailure()) {
				complain("Error querying inventory." + result);
				return;
			}

			Log.i(TAG, "Query inventory was successful.");

			
			Iterator productIdIt = mProductIdMap.keySet().iterator();
			Integer productId;
			String val;
			// All six SKUs are checked, and each owned one is reported to the observer with code
			// 0. With several owned items, purchaseToConsume ends up holding the last one in the
			// map's iteration order.
			while (productIdIt.hasNext()) {
				productId = (Integer) productIdIt.next();
				val= mProductIdMap.get(productId);	
				
				// The price is logged only for SKUs the inventory returned details for.
				if(inventory.getSkuDetails(val) != null){
					Log.i(TAG, "price is : " + inventory.getSkuDetails(val).getPrice());
				}							
				/*
				 * Check for items we own. Notice that for each purchase, we check
				 * the developer payload to see if it's correct! See
				 * verifyDeveloperPayload().
				 */				
				Purchase purchase = inventory.getPurchase(val);				
				if (purchase != null && verifyDeveloperPayload(purchase)){				
					purchaseToConsume = purchase;
					 mObserver.payCallBack(0, purchaseToConsume);
				}
			}	
		}
	};
	
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.i(TAG, "Consumption finished. Purchase: " + purchase
					+ ", result: " + result);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
				return;

			// On success only a log line is written here, because the observer already received
			// this purchase with code 0.
			if (result.isSuccess()) {
				Log.i(TAG, "Consumption successful. Provisioning."+purchase.getOriginalJson());
				
				

			} else {
				complain("Error while consuming: " + result);
			}
			Log.i(TAG, "End consumption flow.");
		}
	};
	
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// Codes sent to the observer are -1 when the helper was disposed, -2 when the store
		// reports failure, -3 when the payload check fails and 0 on success. Each failure also
		// shows an alert.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.i(TAG, "Purchase finished: " + result + ", purchase: "
					+ purchase);

			// if we were disposed of in the meantime, report failure and quit.
			if (mHelper == null) {
				complain("GameSdk.java");
				mObserver.payCallBack(-1, purchase);
				return;
			}

			if (result.isFailure()) {
				complain("Error purchasing: " + result);
				mObserver.payCallBack(-2, purchase);
				return;
			}
			if (!verifyDeveloperPayload(purchase)) {
				complain("Error purchasing. Authenticity verification failed.");
				mObserver.payCallBack(-3, purchase);
				return;
			}

			Log.i(TAG, "Purchase successful.");

			// The purchase is stored before the callback, so the observer can call consumeProduct
			// from inside payCallBack.
			purchaseToConsume = purchase;
			mObserver.payCallBack(0, purchaseToConsume);
		}
	};

	boolean verifyDeveloperPayload(Purchase p) {
    	String payload = p.getDeveloperPayload();
		return true;
	}

    /**
     * Every reported billing error is both logged and shown to the player in a dialog.
     */
    void complain(String message) {
		Log.e(TAG, "**** GooglePlay Error: " + message);
		alert("Error: " + message);
	}

	void alert(String message) {
		// The dialog is built on _gameActivity, so setGameActivity must have been called. The OK
		// button has no listener and simply dismisses the dialog.
		AlertDialog.Builder bld = new AlertDialog.Builder(_gameActivity);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.i(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}
	
	
	/**
	 * Called by the receiver registered in setup when the store signals an inventory change. It
	 * re-queries, so owned items reach the observer.
	 */
	public void receivedBroadcast() {
		// Received a broadcast notification that the inventory of items has
		// changed
		Log.d(TAG, "Received broadcast notification. Querying inventory.");
		try {
			mHelper.queryInventoryAsync(mQueryFinishedListener);
		} catch (IabHelper.IabAsyncInProgressException e) {
			complain("Error querying inventory. Another async operation in progress.");
		}
	}
	
	public void consumeProduct(Integer id){
		if(bInitSuccess != true){ 
			complain("service not startup");
		}
		else{	
			if(purchaseToConsume != null){
					try {
						
						// purchaseToConsume is cleared only if consumeAsync starts without
						// throwing, so a busy helper leaves it in place for a later call. When
						// nothing is stored, the method does nothing.
						mHelper.consumeAsync(purchaseToConsume, mConsumeFinishedListener);
						purchaseToConsume = null;	
						
					} catch (IabHelper.IabAsyncInProgressException e) {
						complain("Error consuming item. Another async operation in progress.");					
					}					
				}
		}
	}
	
	/**
	 * Before setup succeeds this returns without any alert, unlike payForProduct and
	 * consumeProduct.
	 */
	public void queryInventory(){	
		if(bInitSuccess != true){ 
		}
		else{
			try {				
					mHelper.queryInventoryAsync(mQueryFinishedListener);								
				
			} catch (IabHelper.IabAsyncInProgressException e) {
				complain("Error querying inventory. Another async operation in progress.");
			}
		}
	}
	
	/**
	 * errorCode 0 means the purchase is stored and ready for consumeProduct, and negative codes
	 * are failures.
	 */
	public interface GooglePlayInterface{
		public void payCallBack(Integer errorCode, Purchase purchase);
	}
}
