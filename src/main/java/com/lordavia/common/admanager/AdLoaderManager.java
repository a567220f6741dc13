/*
 * Hands out ad players from the factory's Default player service, but returns null when the stored
 * preferences say ads are off.
 */
package com.lordavia.common.admanager;

import android.content.Context;
import android.content.SharedPreferences;

import com.lordavia.common.adfactory.AdServiceFactory;
import com.lordavia.core.ad.AdFactory;
import com.lordavia.core.ad.Player;
import com.lordavia.core.ad.PlayerAdService;

public class AdLoaderManager implements PlayerAdService {
    private static AdLoaderManager instance;
    private PlayerAdService adService;

    private AdLoaderManager() {
        // Read once. If the factory returns null here, createPlayer keeps returning null.
        adService = AdServiceFactory.getInstance().getPlayerService(AdFactory.Provider.Default);
    }

    public synchronized static final AdLoaderManager getInstance() {
        if (instance == null) {
            instance = new AdLoaderManager();
        }
        return instance;
    }

    @Override
    public Player createPlayer(Context context, PlayerType type,  String placementId) {
        SharedPreferences prefs = context.getSharedPreferences("PRE_DEFAULT", Context.MODE_PRIVATE);
        boolean isBuyRemoveAd = prefs.getBoolean("KEY_IS_BUY_REMOVE_AD", false);
        if (isBuyRemoveAd) {
            return  null;
        }
        // A value of -1 means no window is stored. Otherwise ads stay off until the clock passes
        // the stored millisecond time: with expire 5000, now 4999 gives null and now 5000 goes on.
        long noAdExpire = prefs.getLong("KEY_NO_AD_EXPIRE", -1);
        if (noAdExpire != -1 && System.currentTimeMillis() < noAdExpire) {
            return  null;
        }
        if (adService != null) {
            return adService.createPlayer(context, type,  placementId);
        }

        return null;
    }

}
