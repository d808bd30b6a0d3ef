/*
 * Stand-in for the cocos2d-x engine's JavaScript bridge, which is not rebuilt here: there is no
 * script engine, so each script handed to it is logged under this class's name.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {

    public static void evalString(String script) {
        Log.i("Cocos2dxJavascriptJavaBridge", script);
    }
}
