/*
 * Builds FacebookAdLoader players for a placement. The overload that takes a PlayerType ignores
 * the type and passes a null listener, so those players get no listener.
 */
package com.lordavia.ad.service.facebookad;

import android.content.Context;

import com.lordavia.core.ad.AdProvider;
import com.lordavia.core.ad.Player;

public class FacebookAdProvider implements AdProvider {



    @Override
    public Player createPlayer(Context context, Listener listener, String placementId) {
        return new FacebookAdLoader(context, listener, placementId);
    }

    @Override
    public Player createPlayer(Context context, PlayerType type, String placementId) {
        return createPlayer(context, (Listener) null, placementId);
    }

}
