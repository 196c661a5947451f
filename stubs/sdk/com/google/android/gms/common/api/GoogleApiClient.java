/*
 * Stand-in for the Play services API client: not the real SDK; a plain stand-in for the games
 * server connection. It only knows whether it is connected, and keeps what the games server would
 * hold for this session (best leaderboard scores, unlocked achievement ids).
 */
package com.google.android.gms.common.api;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class GoogleApiClient
{
    private boolean mConnected = false;

    // Leaderboard id -> best score, and unlocked achievement ids, for this session
    public final Map<String, Long> scores = new HashMap<String, Long>();
    public final Set<String> achievements = new TreeSet<String>();

    public void connect()
    {
        mConnected = true;
    }

    public void disconnect()
    {
        mConnected = false;
    }

    public boolean isConnected()
    {
        return mConnected;
    }
}
