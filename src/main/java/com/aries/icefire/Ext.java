/*
 * Native helpers that Lua calls through the cocos2d-x bridge: they send an email intent, report
 * build info, and build a device fingerprint. init stores the activity that the other calls share,
 * so it must run before sendEmail and getDeviceId. getBuildInfo and getDeviceId return their
 * result as a JSON string to the Lua callback id they receive. getDeviceId hashes the identifiers
 * it collects through getMD5.
 */
package com.aries.icefire;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;

public class Ext {
	public static AppActivity activityContext = null;
	
	public static void init(AppActivity activity) {
		activityContext = activity;
	}
	
	public static void sendEmail(final String addr, final String title, final String content) {
		activityContext.runOnUiThread(new Runnable(){
			public void run() {
				try {
					// addr is parsed as given and becomes the intent's data URI. Any failure,
					// including having no app to handle the intent, is only printed.
					Intent data = new Intent(Intent.ACTION_SENDTO);
					data.setType("text/html");
					data.setData(Uri.parse(addr));
					data.putExtra(Intent.EXTRA_SUBJECT, title);
					data.putExtra(Intent.EXTRA_TEXT, content);
					activityContext.startActivity(data);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}}
		);
	}
	
	public static void getBuildInfo(int luaCallbackId) {
		String jsonBuildInfo = String.format("{\"model\":\"%s\", \"ver\":\"%s\"}", 
				Build.MODEL, Build.VERSION.RELEASE);
		Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallbackId, jsonBuildInfo);
	}
	
	public static void getDeviceId(int luaCallbackId) {
		// The prefix ariesgame is always present. Each non-empty identifier follows its own tag
		// (wifi, imei, sn), so the hashed string changes with which identifiers were available.
		StringBuilder deviceId = new StringBuilder();  
        deviceId.append("ariesgame");
        String wifiMac = "";
        String imei = "";
        String sn = "";
        try {
	        WifiManager wifi = (WifiManager)activityContext.getSystemService(Context.WIFI_SERVICE);  
	        WifiInfo info = wifi.getConnectionInfo();  
	        wifiMac = info.getMacAddress();  
        	if (!wifiMac.isEmpty()) {
        		deviceId.append("wifi");
        		deviceId.append(wifiMac);
        	} 
        	
        	TelephonyManager tm = (TelephonyManager) activityContext.getSystemService(Context.TELEPHONY_SERVICE);
        	imei = tm.getDeviceId();
        	if (!imei.isEmpty()) {
        		deviceId.append("imei");
        		deviceId.append(imei);
        	}
        	sn = tm.getSimSerialNumber();
        	if (!sn.isEmpty()) {
        		deviceId.append("sn");
        		deviceId.append(sn);
        	}
        	
        } catch (Exception e) {
        	e.printStackTrace();
        	// On any exception, the tag id is appended after whatever parts were already gathered.
        	// The JSON still carries the values read so far; any value not reached stays an empty
        	// string.
        	deviceId.append("id");
        }
        
        // Lua receives the MD5 hex of the concatenation as id, alongside the raw identifiers.
        String ID = getMD5(deviceId.toString());
        String jsonRst = String.format("{\"mac\":\"%s\", \"imei\":\"%s\", \"sn\":\"%s\", \"id\":\"%s\"}", 
        		wifiMac, imei, sn, ID);
        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallbackId, jsonRst);
	}
	
	/**
	 * Returns the 32-character lowercase hex MD5 of the UTF-8 bytes of info. Returns an empty
	 * string if MD5 or UTF-8 is unavailable.
	 */
	public static String getMD5(String info) {
		try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(info.getBytes("UTF-8"));
            byte[] encryption = md5.digest();

            StringBuffer strBuf = new StringBuffer();
            for (int i = 0; i < encryption.length; i++) {
                // Masking with 0xff turns a negative byte such as -1 into 255 ("ff"). toHexString
                // drops leading zeros, so 0x0a gives "a", which is padded to "0a" to keep two
                // digits per byte.
                if (Integer.toHexString(0xff & encryption[i]).length() == 1) {
                    strBuf.append("0").append(Integer.toHexString(0xff & encryption[i]));
                } else {
                	strBuf.append(Integer.toHexString(0xff & encryption[i]));
                }
            }

            return strBuf.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
