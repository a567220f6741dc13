package com.lordavia.core.ad;

import android.content.Context;

/**
 * Makes the player view of one ad network for a placement.
 */
public interface AdProvider extends PlayerAdService {

    /**
     * Overloads PlayerAdService's createPlayer, taking a listener instead of a player type.
     */
    Player createPlayer(Context context, Listener listener, String placementId);

    interface Listener {
    }
}
