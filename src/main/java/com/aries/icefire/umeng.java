/*
 * Forwards game analytics calls from Lua to the Umeng game and analytics agents. init must be
 * called first with the activity. Most calls are posted to the UI thread and log their arguments
 * before calling the agent. onResume and onPause call the agents directly on the caller's thread.
 * gameOver reports the end of the process before answering a Lua callback on the GL thread.
 */
package com.aries.icefire;

import android.os.Handler;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;

public class umeng
{
	static AppActivity _gameActivity 	= null;
	static String Tag 					= "umeng";


	static public void init(AppActivity activity)
	{
		umeng._gameActivity = activity;

		// 初始化
	    UMGameAgent.init(umeng._gameActivity);
	    // 关闭DEBUG模式
	    UMGameAgent.setDebugMode(false);	

	    // 自动开机事件, 用handler延迟处理
        Handler mHandler = new Handler();
        // The "start" event is sent after a 5 ms delay. The Handler is bound to the looper of the
        // thread that calls init, and onEvent then posts again to the UI thread.
        mHandler.postDelayed(new Runnable() {
            public void run() {
            	umeng.onEvent("start");
            }
        }, 5);
	}


	static public void onResume()
	{
    	MobclickAgent.onResume(umeng._gameActivity);
	}

	static public void onPause()
	{
    	UMGameAgent.onPause(umeng._gameActivity);
	}

	static public void setPlayerLevel(final int lv)
	{
		umeng._gameActivity.runOnUiThread(new Runnable() {
		    @Override
		    public void run() 
		    {
		    	Log.d(umeng.Tag, "setPlayerLevel " + lv);
		    	
		    	// 设置等级
		    	UMGameAgent.setPlayerLevel(lv);
		    }
		});
	}


	static public void onPurchase(String roleId, String roleName, final int price, final int product_id, final int serverId)
	{
		umeng._gameActivity.runOnUiThread(new Runnable() {
		    @Override
		    public void run() 
		    {
		    	// The price is divided by 100, so 600 becomes 6.0. The item name combines server
		    	// and product; for example, server 3 and product 12 give "productId_3_12". The
		    	// count is 1, and the last argument is product_id + 50, which is 62 in that
		    	// example.
		    	final double priceEx = price / 100.0;
		    	Log.d(umeng.Tag, "onPay " + priceEx + " productId_" + product_id);

		       // 购买，使用是UMGameAgent.pay函数调用！
				UMGameAgent.pay(priceEx, "productId_" + serverId + "_" + product_id, 1, priceEx, product_id + 50);
		    }
		});
	}


	// 登录账号
	static public void onProfileSignIn(final String roleId)
	{
		umeng._gameActivity.runOnUiThread(new Runnable() {
		    @Override
		    public void run() 
		    {
		    	Log.d(umeng.Tag, "onProfileSignIn " + roleId);

				// 用户账号登录
    			UMGameAgent.onProfileSignIn(roleId);
		    }
		});
	}

	static public void onProfileSignInEx(final String sdkChannelStr, final String roleId)
	{
		// Same as onProfileSignIn, but also passes the sign-in channel string to the agent.
		umeng._gameActivity.runOnUiThread(new Runnable() {
		    @Override
		    public void run() 
		    {
		    	Log.d(umeng.Tag, "onProfileSignInEx " + sdkChannelStr + " " + roleId);

				// 用户账号登录
    			UMGameAgent.onProfileSignIn(sdkChannelStr, roleId);
		    }
		});
	}


	// 无参数自定义事件
	static public void onEvent(final String eventId)
	{
		umeng._gameActivity.runOnUiThread(new Runnable() {
		    @Override
		    public void run() 
		    {
		    	Log.d(umeng.Tag, "onEvent " + eventId);

			    MobclickAgent.onEvent(umeng._gameActivity, eventId);
		    }
		});
	}

	// 一个参数的自定义事件
	static public void onEventExt1(final String eventId, final String key1, final String val1)
	{
		umeng._gameActivity.runOnUiThread(new Runnable() {
		    @Override
		    public void run() 
		    {
		    	Log.d(umeng.Tag, "onEvent " + eventId + " key1:" + key1 +" val1:" + val1);
		    	HashMap<String,String> map = new HashMap<String,String>();
		    	map.put(key1, val1);

			    MobclickAgent.onEvent(umeng._gameActivity, eventId, map);
		    }
		});
	}

	// 两个参数的自定义事件
	static public void onEventExt2(final String eventId, final String key1, final String val1, final String key2, final String val2)
	{
		umeng._gameActivity.runOnUiThread(new Runnable() {
		    @Override
		    public void run() 
		    {
		    	// Only the event id is logged here; both key and value pairs are still sent.
		    	Log.d(umeng.Tag, "onEvent " + eventId);
		    	HashMap<String,String> map = new HashMap<String,String>();
		    	map.put(key1, val1);
		    	map.put(key2, val2);

			    MobclickAgent.onEvent(umeng._gameActivity, eventId, map);
		    }
		});
	}

	static public void logout()
	{
		umeng._gameActivity.runOnUiThread(new Runnable() {
		    @Override
		    public void run() 
		    {
		    	Log.d(umeng.Tag, "logout");
				 //account logoff
    			UMGameAgent.onProfileSignOff();
		    }
		});
	}


	/**
	 * luaFunc identifies a Lua function. After MobclickAgent.onKillProcess runs on the UI thread,
	 * a GL-thread task calls luaFunc with {"errCode":0}, so Lua gets the reply only after the
	 * process end has been reported.
	 */
	static public void gameOver(final int luaFunc)
	{
		umeng._gameActivity.runOnUiThread(new Runnable() {
		    @Override
		    public void run() 
		    {	
		    	Log.d(umeng.Tag, "gameOver");

		    	MobclickAgent.onKillProcess(umeng._gameActivity);

			    umeng._gameActivity.runOnGLThread(new Runnable() {
				    @Override
				    public void run() 
				    {	
			    		Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunc, "{\"errCode\":0}");
				    }
				});
		    }
		});
	}
}
