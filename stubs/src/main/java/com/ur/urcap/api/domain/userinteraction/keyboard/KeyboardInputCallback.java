// Stand-in for PolyScope's URCap API (com.ur.urcap.api), written from myUR's calls only; PolyScope provides the real one on the robot.
package com.ur.urcap.api.domain.userinteraction.keyboard;

public interface KeyboardInputCallback<T> {

    void onOk(T value);
}
