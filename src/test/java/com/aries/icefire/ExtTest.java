/*
 * Checks two Ext calls against Robolectric shadows of the started activity: sendEmail must start a
 * SENDTO intent carrying subject and text, and getDeviceId must answer Lua with the hardware
 * values plus an MD5 id built from them. With no IMEI, the expected id is built from a different
 * string.
 */
package com.aries.icefire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.cocos2dx.lua.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class ExtTest {
    private AppActivity game;

    @Before
    public void startGame() {
        game = TestGame.start();
    }

    @Test
    public void sendEmailStartsMailtoIntentWithSubjectAndText() {
        Ext.sendEmail("mailto:someone@example.org", "Bug", "It broke");
        // Idles the main looper so that queued work has started the intent before it is read.
        TestGame.lua();

        Intent mail = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:someone@example.org"), mail.getData());
        assertEquals("Bug", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("It broke", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Formats the digest as 32 lowercase hex digits; %032x restores leading zeros that BigInteger
     * would drop.
     */
    private static String md5(String s) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    @Test
    public void deviceIdIsMd5OfMacImeiAndSerialOrOfMacAloneWithoutImei() throws Exception {
        // The shadows supply the Wi-Fi MAC, IMEI and SIM serial that getDeviceId reads.
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setMacAddress("aa:bb:cc:dd:ee:ff");
        shadowOf((WifiManager) game.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        TelephonyManager tm = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("358240051111110");
        shadowOf(tm).setSimSerialNumber("8901260");

        Ext.getDeviceId(3);
        // The hashed string is a fixed prefix followed by "wifi"+mac, "imei"+imei and "sn"+serial,
        // concatenated with no separators.
        assertEquals("3 {\"mac\":\"aa:bb:cc:dd:ee:ff\", \"imei\":\"358240051111110\", \"sn\":\"8901260\", \"id\":\""
                + md5("ariesgamewifiaa:bb:cc:dd:ee:ffimei358240051111110sn8901260") + "\"}", TestGame.lastLua());

        // Without an IMEI, the expected id drops both the imei and sn parts and ends in "id"
        // instead, even though the serial is still set.
        shadowOf(tm).setDeviceId(null);
        Ext.getDeviceId(4);
        String answer = TestGame.lastLua();
        assertTrue(answer, answer.endsWith("\"id\":\"" + md5("ariesgamewifiaa:bb:cc:dd:ee:ffid") + "\"}"));
    }
}
