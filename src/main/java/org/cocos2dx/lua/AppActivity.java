/*
 * Starts the game activity and hands Android lifecycle calls on to the analytics, Facebook, zip
 * and Google Play billing modules, each of which first receives this activity in onCreate. Resume
 * and pause reach only the Adjust, Facebook and umeng modules, while billing hears creation,
 * activity results and destruction. A new GameSdk is built on each onCreate and is not kept in a
 * field.
 */
package org.cocos2dx.lua;

import android.content.Intent;
import android.os.Bundle;

import com.aries.icefire.AdjustEx;
import com.aries.icefire.Ext;
import com.aries.icefire.FaceBook;
import com.aries.icefire.GameSdk;
import com.aries.icefire.GooglePlay;
import com.aries.icefire.ZipFileEx;
import com.aries.icefire.umeng;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These run after super.onCreate, so each module receives an activity that is already
        // created.
        Ext.init(this);
        AdjustEx.init(this);
        FaceBook.init(this);
        umeng.init(this);
        ZipFileEx.init(this);

        GooglePlay.getInstance().setGameActivity(this);
        GooglePlay.getInstance().onCreate();

        GameSdk gameSdk = new GameSdk();
        gameSdk.setGameActivity(this);
        gameSdk.initSdk();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdjustEx.onResume();
        FaceBook.onResume();
        umeng.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AdjustEx.onPause();
        FaceBook.onPause();
        umeng.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass sees the result only when GooglePlay.onActivityResult returns true;
        // otherwise handling stops here.
        if (GooglePlay.getInstance().onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // GooglePlay is torn down before the superclass destroys the activity.
        GooglePlay.getInstance().onDestroy();
        super.onDestroy();
    }
}
