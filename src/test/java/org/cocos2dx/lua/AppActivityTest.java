/*
 * Runs the real AppActivity through its lifecycle and checks the wiring: the app runs under
 * GlobalApplication, billing setup succeeds and queries inventory, and Ext answers Lua with build
 * info before the activity is paused, stopped and destroyed.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.aries.icefire.Ext;
import com.aries.icefire.GlobalApplication;
import com.aries.icefire.TestGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void startsTheGameAndHandsItToEveryModule() {
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).create().resume();

        assertTrue(RuntimeEnvironment.getApplication() instanceof GlobalApplication);
        assertTrue(TestGame.log("GOOGLE_PLAY").contains("Setup successful. Querying inventory."));

        Ext.getBuildInfo(7);
        // getBuildInfo's answer must be the first thing Lua receives after start.
        assertEquals("7 {\"model\":\"" + Build.MODEL + "\", \"ver\":\"" + Build.VERSION.RELEASE + "\"}",
                TestGame.lua().get(0));

        controller.pause().stop().destroy();
    }
}
