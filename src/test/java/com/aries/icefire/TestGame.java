package com.aries.icefire;

import java.util.List;
import java.util.stream.Collectors;

import org.cocos2dx.lua.AppActivity;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Starts the game as Android does and reads what Lua and the log receive. */
public class TestGame {

    public static AppActivity start() {
        return Robolectric.buildActivity(AppActivity.class).create().resume().get();
    }

    /** Runs what is queued on the main looper, then gives the messages logged under the tag. */
    public static List<String> log(String tag) {
        ShadowLooper.idleMainLooper();
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /** What Lua received through the bridge stand-in, as "<function id or name> <value>". */
    public static List<String> lua() {
        return log("Cocos2dxLuaJavaBridge");
    }

    /** The last thing Lua received. */
    public static String lastLua() {
        List<String> lua = lua();
        return lua.get(lua.size() - 1);
    }
}
