// Stand-in for the Egret Native engine's launcher interface, which can't be had here: only the
// callback type that the launcher registers with the engine.
package org.egret.runtime.launcherInterface;

public interface INativePlayer {
    interface INativeInterface {
        void callback(String msg);
    }
}
