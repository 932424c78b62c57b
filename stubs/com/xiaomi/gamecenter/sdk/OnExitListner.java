package com.xiaomi.gamecenter.sdk;

/**
 * Stand-in for the game-centre SDK's exit callback (name spelled as the callers write it).
 */
public interface OnExitListner {
    void onExit(int code);
}
