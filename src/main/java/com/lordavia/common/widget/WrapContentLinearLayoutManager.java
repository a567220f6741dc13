package com.lordavia.common.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * The list screens' layout manager: a vertical LinearLayoutManager made from a Context.
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    /**
     * The one-argument LinearLayoutManager constructor gives a vertical, non-reversed layout.
     */
    public WrapContentLinearLayoutManager(Context context) {
        super(context);
    }
}
