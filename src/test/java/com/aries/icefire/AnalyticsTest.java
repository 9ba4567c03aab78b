/*
 * Checks that the game's analytics bridges forward events to the Adjust, Facebook and umeng
 * layers, reading each effect from Robolectric's captured log after TestGame starts the activity.
 * Adjust is judged by its own refusal message, Facebook by parsing the JSON of each event it
 * creates, and umeng by the order of its logged calls and the single answer sent to Lua.
 */
package com.aries.icefire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.LogLevel;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Before
    public void startGame() {
        TestGame.start();
    }

    @Test
    public void adjustEventsReachTheSdkWhichRefusesThePlaceholderToken() {
        // Verbose logging makes the Adjust SDK log its refusal, so the test can count one refusal
        // per tracked event, two here.
        AdjustFactory.getLogger().setLogLevel(LogLevel.VERBOSE, false);
        AdjustEx.onRegistration("r1", "role", 9);
        AdjustEx.onPurchase("r1", "role", 199, 2, 9);

        assertEquals(Arrays.asList("onRegistration", "onPurchase"), TestGame.log("AdjustEx"));
        assertEquals(2, Collections.frequency(TestGame.log("Adjust"), "Adjust not initialized, can't perform trackEvent"));
    }

    @Test
    public void facebookBuildsRegistrationAndPurchaseInDollars() throws Exception {
        // Debug mode together with the APP_EVENTS behaviour makes the Facebook SDK log each
        // created event, with its JSON between the first and last quote.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        FaceBook.onRegistration("r1", "role", 9);
        FaceBook.onPurchase("r1", "role", 199, 2, 9);

        List<JSONObject> events = new ArrayList<>();
        for (String m : TestGame.log("FacebookSDK.AppEvents")) {
            if (m.startsWith("Created app event '")) {
                events.add(new JSONObject(m.substring(m.indexOf('\'') + 1, m.lastIndexOf('\''))));
            }
        }
        assertEquals(2, events.size());
        assertEquals("fb_mobile_complete_registration", events.get(0).getString("_eventName"));
        assertEquals("roleId:r1 roleName:role serverId:9", events.get(0).getString("fb_registration_method"));
        assertEquals("fb_mobile_purchase", events.get(1).getString("_eventName"));
        // The price 199 must come back as 1.99, a hundredth of what was passed.
        assertEquals(1.99, events.get(1).getDouble("_valueToSum"), 1e-9);
        assertEquals("product_2", events.get(1).getString("fb_content_id"));
    }

    @Test
    public void umengStartsDelayedAndTakesEveryCall() {
        // Idling the main looper for 5 ms runs umeng's posted start before the calls below.
        ShadowLooper.idleMainLooper(5, TimeUnit.MILLISECONDS);
        assertTrue(TestGame.log("umeng").contains("onEvent start"));

        umeng.setPlayerLevel(3);
        umeng.onPurchase("r1", "role", 199, 2, 9);
        umeng.onProfileSignIn("r1");
        umeng.onProfileSignInEx("gp", "r1");
        umeng.onEvent("open");
        umeng.onEventExt1("shop", "item", "sword");
        umeng.onEventExt2("fight", "boss", "dragon", "won", "yes");
        umeng.logout();
        umeng.gameOver(5);

        List<String> log = TestGame.log("umeng");
        // subList(1, ...) skips the first entry, which is the start message checked above.
        assertEquals(Arrays.asList("setPlayerLevel 3", "onPay 1.99 productId_2", "onProfileSignIn r1",
                "onProfileSignInEx gp r1", "onEvent open", "onEvent shop key1:item val1:sword", "onEvent fight",
                "logout", "gameOver"), log.subList(1, log.size()));
        // gameOver(5) answers Lua function 5 with errCode 0, and it is the only call here that
        // reaches Lua.
        assertEquals(Collections.singletonList("5 {\"errCode\":0}"), TestGame.lua());
    }
}
