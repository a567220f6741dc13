/*
 * Wraps LocalBroadcastManager so broadcasts stay inside the app and always use the application
 * context from MyApp. Action names are built by putting the package name in front of a suffix.
 * packageName is read in a static initializer, so MyApp.onCreate must have set the context before
 * this class is first used.
 */
package com.lordavia.common;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class AppBroadcasts {
    /**
     * Evaluated at class load; if getAppContext() still returns null here, the call throws
     * NullPointerException and class initialization fails.
     */
    public static final String packageName = MyApp.getAppContext().getPackageName();

    public static void sendLocalBroadcast(Intent it) {
        LocalBroadcastManager.getInstance(MyApp.getAppContext()).sendBroadcast(it);
    }

    public static void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        LocalBroadcastManager.getInstance(MyApp.getAppContext()).registerReceiver(receiver, filter);
    }

    public static void unregisterLocalReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(MyApp.getAppContext()).unregisterReceiver(receiver);
    }

    /**
     * Prefixing with the package gives names such as "<package>.COMMENTED", so actions cannot
     * clash with other apps' actions.
     */
    public static final String actionCommented = packageName + ".COMMENTED";

    public static void sendCommentedBroadcast() {
        // The intent carries only an action and no extras, so receivers match on the action alone.
        final Intent intent = new Intent();
        intent.setAction(actionCommented);
        sendLocalBroadcast(intent);
    }

    public static final String actionDeleteVideo = packageName + ".DELETE_VIDEO";

    public static final String actionRemoveAd = packageName + ".ACTION_REMOVE_AD";

    /**
     * Callers must pair this with unregisterLocalReceiver, as SettingActivity does in onDestroy.
     */
    public static void registerRemoveAdReceiver(BroadcastReceiver receiver) {
        registerLocalReceiver(receiver, new IntentFilter(actionRemoveAd));
    }

}
