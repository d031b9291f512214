/*
 * Stand-in for the Cocos2d-x JavaScript bridge. There is no JS engine here: evalString logs each
 * script it is handed and keeps it, in order, for the start command and tests to read.
 */
package org.cocos2dx.lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Cocos2dxJavascriptJavaBridge {
    private static final List<String> evaluated = new ArrayList<>();

    public static synchronized void evalString(String value) {
        Log.i("Cocos2dxJS", value);
        evaluated.add(value);
    }

    /** The scripts evaluated so far, oldest first. */
    public static synchronized List<String> getEvaluated() {
        return new ArrayList<>(evaluated);
    }
}
