package com.xiaomi.gamecenter.sdk.entry;

/**
 * Stand-in for the game-centre SDK's signed-in account: user id and session id.
 */
public class MiAccountInfo {
    public final String uid;
    public final String sessionId;

    public MiAccountInfo(String uid, String sessionId) {
        this.uid = uid;
        this.sessionId = sessionId;
    }
}
