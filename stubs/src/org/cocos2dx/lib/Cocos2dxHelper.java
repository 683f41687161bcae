// Stand-in for the Cocos2d-x engine's helper (the engine is not rebuilt): effects go to the
// stand-in sound engine.
package org.cocos2dx.lib;

public class Cocos2dxHelper {
    public static void preloadEffect(String path) {
        Cocos2dxSound.preloadEffect(path);
    }
}
