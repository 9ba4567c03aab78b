/*
 * Bridges Lua payment calls to the GooglePlay singleton. An instance needs setGameActivity and
 * then initSdk, which registers an observer that reports each purchase outcome back to Lua. pay
 * stores the Lua callback id in a static field and starts the purchase on the UI thread. The
 * observer later posts to the GL thread and calls that Lua function with a success string or
 * pay_failed. login, logout and exitSDK only log and post empty tasks.
 */
package com.aries.icefire;

import android.util.Log;

import com.example.android.trivialdrivesample.util.Purchase;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;

public class GameSdk{
	private static final String TAG = "WOW_XXX";
	private static AppActivity _gameActivity = null;
	/**
	 * Lua callback id for purchase results, where 0 means none is registered. Each pay call
	 * replaces it, so every later result, including owned items found by inventory queries, goes
	 * to the newest callback.
	 */
	private static int luaFuncPay = 0;

	public void setGameActivity(AppActivity ga){
		_gameActivity = ga;
	}
	public void initSdk() {
		Log.d(TAG, "initSDK...");
		// GooglePlayObserver is a non-static inner class, so it can only be created from an
		// instance; this is why initSdk is an instance method.
		GooglePlay.getInstance().setPayCaller(new GooglePlayObserver());
	}

    public static void login(final int luaFunc){
		Log.d(TAG, String.format("login...luaFunc=%d" ,luaFunc ));
		_gameActivity.runOnUiThread(new Runnable() {
	    	@Override
	    	public void run() {
	    		
	    	}
		});
    		
	}
    
    public static void logout(final int luaFunc){
    	Log.d(TAG, "logout...");
    	_gameActivity.runOnUiThread(new Runnable() {
	    	@Override
	    	public void run() {
	    		
	    	}
		});
    }
    
    public static void exitSDK(final int luaFunc){
    	Log.d(TAG, "exitSDK...");
    	_gameActivity.runOnUiThread(new Runnable() {
	    	@Override
	    	public void run() {	    		
	    		
	    	}
		});
    }
  
	public static void pay(final int price, final int product_id, final String product_name, final int product_Count,
			final String role_id, final String roleName, final int roleLevel, 
			final int serverId, final String role_guid,
			final int luaFunc){
		
		Log.d(TAG, "pay..."
		+"price = "+price+"product_id = "+product_id+"product_name = "+product_name+"product_Count = "+product_Count		
		+"role_id = "+role_id+"roleName = "+roleName+"roleLevel = "+roleLevel
		+"serverId = "+serverId+"role_guid = "+role_guid);
		
			// Stored before posting, so it is already set when the billing flow calls back. Only
			// product_id and role_guid reach the billing call.
			luaFuncPay = luaFunc;		
			_gameActivity.runOnUiThread(new Runnable() {
		    	@Override
		    	public void run() {
		    		GooglePlay.getInstance().payForProduct(product_id, role_guid);	  
				}
			});
		
	}
	
	public static void consume(final int product_id){
		Log.d(TAG, "consume..."+"product_id = "+product_id);		
		_gameActivity.runOnUiThread(new Runnable() {
	    	@Override
	    	public void run() {
	    		GooglePlay.getInstance().consumeProduct(product_id);	    		
			}
		});
	}
	
	public static void queryInventory(){
		Log.d(TAG, "queryInventory...");	
		_gameActivity.runOnUiThread(new Runnable() {
	    	@Override
	    	public void run() {
	    		GooglePlay.getInstance().queryInventory();	    		
			}
		});
	}
	
	
	
	private class GooglePlayObserver implements GooglePlay.GooglePlayInterface{
	@Override
		public void payCallBack(final Integer errorCode, final Purchase purchase) {

			// The Lua call is made on the GL thread, where cocos2d-x runs its Lua state.
			_gameActivity.runOnGLThread(new Runnable() {

				@Override
				public void run() {
					if (luaFuncPay != 0){
						if (errorCode == 0) {							
							String strParam = "pay_success";
							// Fields are joined with the separator *,* in this order: status, the
							// numeric product id looked up from the SKU, the purchase JSON, then
							// the signature. An example is pay_success*,*3*,*{...}*,*sig. An SKU
							// missing from the map produces the text null.
							strParam += "*,*" + GooglePlay.getInstance().getProductIdBySku(purchase.getSku());
							strParam +="*,*" + purchase.getOriginalJson();
							strParam +="*,*" + purchase.getSignature();
							
														
							Log.i(TAG, strParam);
							Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFuncPay, strParam);
						} else {
							Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFuncPay, "pay_failed");
						}						
					}						
				}
			});			
		}		
	}
}
