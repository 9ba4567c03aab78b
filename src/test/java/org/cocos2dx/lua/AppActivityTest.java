package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.aries.icefire.Ext;
import com.aries.icefire.GlobalApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void startsTheGameAndHandsItToEveryModule() {
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).create().resume();

        assertTrue(RuntimeEnvironment.getApplication() instanceof GlobalApplication);
        assertTrue(ShadowLog.getLogsForTag("GOOGLE_PLAY").stream()
                .anyMatch(l -> l.msg.equals("Setup successful. Querying inventory.")));

        Ext.getBuildInfo(7);
        ShadowLooper.idleMainLooper();
        assertEquals("7 {\"model\":\"" + Build.MODEL + "\", \"ver\":\"" + Build.VERSION.RELEASE + "\"}",
                ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge").get(0).msg);

        controller.pause().stop().destroy();
    }
}
