/*
 * The sensors' component, which GameActivity registers with ComponentManager. Nothing in the game
 * reads sensor values through it, so it keeps GameComponent's callbacks as they are.
 */
package com.ea.ironmonkey.components;

public class SensorsComponent extends GameComponent {
    private static final SensorsComponent sInstance = new SensorsComponent();

    public static SensorsComponent GetInstance() {
        return sInstance;
    }
}
