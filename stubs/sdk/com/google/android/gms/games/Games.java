/*
 * Stand-in for the Play Games API: not the real SDK; a plain stand-in for the games server.
 * Scores and unlocks go to the client's session store, and the leaderboard and achievement
 * screens' intents carry what those screens show.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;

public final class Games
{
    public static final String EXTRA_LEADERBOARD_ID = "leaderboard_id";
    public static final String EXTRA_SCORE = "score";
    public static final String EXTRA_ACHIEVEMENTS = "achievements";

    private Games()
    {
    }

    // The server can only be reached through a connected client
    private static GoogleApiClient connected( GoogleApiClient client )
    {
        if ( !client.isConnected() )
        {
            throw new IllegalStateException( "GoogleApiClient is not connected yet." );
        }
        return client;
    }

    public static final class Leaderboards
    {
        // Keeps the best (highest) score per leaderboard
        public static void submitScore( GoogleApiClient client, String id, long score )
        {
            Long best = connected( client ).scores.get( id );
            if ( best == null || score > best )
            {
                client.scores.put( id, score );
            }
        }

        // The screen shows the leaderboard with its best score, if any
        public static Intent getLeaderboardIntent( GoogleApiClient client, String id )
        {
            Intent intent = new Intent( "com.google.android.gms.games.VIEW_LEADERBOARD_SCORES" ).putExtra( EXTRA_LEADERBOARD_ID, id );
            Long best = connected( client ).scores.get( id );
            return best == null ? intent : intent.putExtra( EXTRA_SCORE, best.longValue() );
        }
    }

    public static final class Achievements
    {
        public static void unlock( GoogleApiClient client, String id )
        {
            connected( client ).achievements.add( id );
        }

        // The screen shows the unlocked achievement ids
        public static Intent getAchievementsIntent( GoogleApiClient client )
        {
            return new Intent( "com.google.android.gms.games.VIEW_ACHIEVEMENTS" )
                .putStringArrayListExtra( EXTRA_ACHIEVEMENTS, new ArrayList<String>( connected( client ).achievements ) );
        }
    }
}
