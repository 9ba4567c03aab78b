/*
 * Drives GameSdk and GooglePlay purchases against a billing helper that fails every purchase here,
 * and reads what reaches Lua and the GooglePlay log. A paid purchase is produced by calling
 * GooglePlay's purchase listener directly with a store-shaped Purchase. Consume, restore and
 * pay-before-setup are then checked by counting log lines.
 */
package com.aries.icefire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.example.android.trivialdrivesample.util.IabBroadcastReceiver;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Purchase;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private static final int LUA_PAY = 42;
    /**
     * The productId is the "two" product paid for below, and the payload equals the guid passed to
     * pay.
     */
    private static final String JSON = "{\"productId\":\"com.aries.icefire.googleplay.two\",\"developerPayload\":\"guid-7\"}";
    /**
     * The exact line GooglePlay logs when a consume succeeds, ending with the purchase JSON.
     */
    private static final String CONSUMED = "Consumption successful. Provisioning." + JSON;

    @Before
    public void startGame() {
        TestGame.start();
    }

    private static void pay() {
        // LUA_PAY, the last argument, is the Lua function id that receives the outcome, as the
        // assertions below show.
        GameSdk.pay(199, 2, "two", 1, "r1", "role", 3, 9, "guid-7", LUA_PAY);
    }

    // Only a test may make a purchase paid: it hands GooglePlay's listener what a store would.
    private static void payPaid() throws Exception {
        pay();
        // Runs queued work so that the failed attempt's answer is out before the paid result is
        // delivered.
        TestGame.lua();
        GooglePlay.getInstance().mPurchaseFinishedListener.onIabPurchaseFinished(
                new IabResult(0, "paid in a test"), new Purchase("inapp", JSON, "sig-7"));
    }

    private static String lastAlert() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void buyUnpaidFailsWithAlert() {
        pay();
        assertEquals(Collections.singletonList(LUA_PAY + " pay_failed"), TestGame.lua());
        String alert = lastAlert();
        assertTrue(alert, alert.startsWith("Error: Error purchasing: "));
        assertTrue(alert, alert.contains("com.aries.icefire.googleplay.two"));
    }

    @Test
    public void buyPaidReportsProductJsonAndSignature() throws Exception {
        payPaid();
        // The fields reach Lua joined by "*,*": status, product number, purchase JSON and
        // signature.
        assertEquals(LUA_PAY + " pay_success*,*2*,*" + JSON + "*,*sig-7", TestGame.lastLua());
    }

    @Test
    public void consumeUsesTheHeldPurchaseOnce() throws Exception {
        payPaid();
        GameSdk.consume(2);
        assertEquals(1, Collections.frequency(TestGame.log(GooglePlay.TAG), CONSUMED));
        // The second consume must not log another success, because the first one used up the held
        // purchase.
        GameSdk.consume(2);
        assertEquals(1, Collections.frequency(TestGame.log(GooglePlay.TAG), CONSUMED));
    }

    @Test
    public void restoreQueriesOnRequestAndOnBillingBroadcast() {
        GameSdk.queryInventory();
        assertEquals(1, Collections.frequency(TestGame.log(GooglePlay.TAG), "Query inventory was successful."));

        // The billing broadcast on its own must trigger a second inventory query.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(IabBroadcastReceiver.ACTION));
        List<String> log = TestGame.log(GooglePlay.TAG);
        assertTrue(log.contains("Received broadcast notification. Querying inventory."));
        assertEquals(2, Collections.frequency(log, "Query inventory was successful."));
        // The inventory here is empty, so no restored purchase is sent to Lua.
        assertTrue("nothing owned, nothing reported", TestGame.lua().isEmpty());
    }

    @Test
    public void payBeforeSetupAlertsAndLaunchesNothing() {
        // A fresh GooglePlay that never ran onCreate has no billing set up, so payForProduct must
        // alert instead of starting a purchase.
        GooglePlay.s_instance = new GooglePlay();
        GooglePlay.getInstance().payForProduct(2, "guid-7");
        assertEquals("Error: service not startup", lastAlert());
        assertFalse(TestGame.log(GooglePlay.TAG).stream().anyMatch(m -> m.startsWith("Purchase finished")));
    }
}
