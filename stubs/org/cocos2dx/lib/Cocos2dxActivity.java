/*
 * Stand-in for the Cocos2d-x engine's host activity (a host program that is not rebuilt here). There
 * is no native engine or GL renderer: the content is the plain FrameLayout mFrameLayout, holding the
 * GL view stand-in, to which the game adds its own views; on create it opens the engine's key-value
 * store the way the engine does when it starts.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {
    private static Context sContext = null;
    protected FrameLayout mFrameLayout = null;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        Cocos2dxLocalStorage.setContext(this);
        Cocos2dxLocalStorage.init("jsb.sqlite", "data");
        mFrameLayout = new FrameLayout(this);
        mFrameLayout.addView(new Cocos2dxGLSurfaceView(this));
        setContentView(mFrameLayout);
    }
}
