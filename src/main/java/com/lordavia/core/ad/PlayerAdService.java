package com.lordavia.core.ad;

import android.content.Context;

/**
 * Makes an ad player view of a given size for a placement.
 */
public interface PlayerAdService {

    Player createPlayer(Context context, PlayerType type, String placementId);

    /**
     * The size is stored in the enum constant itself, so setWidth and setHeight change it for
     * every user of BANNER.
     */
    enum PlayerType {
        BANNER;

        private int width;
        private int height;

        public void setWidth(int width) {
            this.width = width;
        }

        public void setHeight(int height) {
            this.height = height;
        }
    }
}
