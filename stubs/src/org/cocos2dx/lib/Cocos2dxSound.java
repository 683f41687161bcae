// Stand-in for the Cocos2d-x engine's sound player (the engine is not rebuilt): it keeps the paths
// it has preloaded instead of decoding them.
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;

public class Cocos2dxSound {
    public static int SOUND_PRIORITY = 1;
    public static final List<String> preloadedEffects = new ArrayList<String>();

    public static synchronized void preloadEffect(String path) {
        preloadedEffects.add(path);
    }
}
