/*
 * Opens the app store at an app's details page or at a publisher search. Every public method goes
 * through openStoreLink, which prefers the installed Play Store app and otherwise falls back to
 * the matching web page. Before opening the page, rateApp also saves a flag in preferences that
 * the user has rated and broadcasts it.
 */
package com.lordavia.common.store;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.lordavia.common.AppBroadcasts;

import java.util.List;

/**
 * 应用商店启动类
 */

public class StoreLauncher {
    /**
     * 打开应用商店的特定链接
     *
     * @param uriPrefix    前缀
     * @param linkTail     链接后缀
     */
    private static void openStoreLink(Context context, String uriPrefix, String linkTail) {


        String uri = uriPrefix + linkTail;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uri));
        // Lists every activity that can handle the market URI. The intent is pinned to the Play
        // Store package, so no chooser appears, only when that app is among them.
        List<ResolveInfo> infoList = context.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo info : infoList) {
            if (info.activityInfo.packageName.equals("com.android.vending")) {
                intent.setPackage("com.android.vending");
                context.startActivity(intent);
                return;
            }
        }

        // Fallback when the Play Store app is missing: a prefix containing "search" maps to the
        // web search page and any other prefix to the web details page, both with linkTail
        // appended.
        if (uriPrefix.contains("search")) {
            uri = "https://play.google.com/store/search?q=pub:" + linkTail;
        } else {
            uri = "https://play.google.com/store/apps/details?id=" + linkTail;
        }
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    public static void rateApp(Context context) {
        // The rated flag is saved and broadcast before the store opens, so it stays set even if
        // opening the link fails.
        SharedPreferences pre = context.getSharedPreferences("PRE_DEFAULT", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pre.edit();
        edit.putBoolean("KEY_IS_COMMENTED", true);
        edit.apply();
        AppBroadcasts.sendCommentedBroadcast();

        openStoreLink(context, "market://details?id=", context.getPackageName());
    }

    public static void openStoreApp(Context context, String packageId) {
        openStoreLink(context, "market://details?id=", packageId);
    }

    public static void openPublisherSearch(Context context) {
        openStoreLink(context, "market://search?q=pub:", "ExamplePublisher");
    }
}
