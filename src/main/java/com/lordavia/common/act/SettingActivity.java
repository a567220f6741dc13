/*
 * Settings screen that builds its rows and shows a banner ad when one is available. It hides the
 * ad when a remove-ad local broadcast arrives and sends row taps to store pages, a feedback email
 * or other screens. The receiver is registered in onCreate and unregistered in onDestroy. When
 * PlayerListActivity returns result code 4, the screen starts MainActivity with the chosen player
 * name and closes itself.
 */
package com.lordavia.common.act;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lordavia.common.AppBroadcasts;
import com.lordavia.common.MyApp;
import com.lordavia.common.admanager.BannerAdManager;
import com.lordavia.common.store.StoreLauncher;
import com.lordavia.core.ad.AdLoader;
import com.lordavia.core.ad.Player;
import com.lordavia.core.log.Logger;
import com.lordavia.drum.AudioListActivity;
import com.lordavia.drum.MainActivity;
import com.lordavia.drum.Metronome;
import com.lordavia.drum.PlayerListActivity;
import com.lordavia.drum.R;

import java.util.List;

public class SettingActivity extends BaseActivity implements OnClickListener {
    private LinearLayout buyLayout;
    private TextView playerView;
    private Toolbar toolbar;
    private TextView audiosView;
    private TextView commentView;
    private TextView proView;
    private TextView moreAppView;
    private LinearLayout moreAppsLayout;
    private LinearLayout adContainer;
    private TextView metronomeView;
    private View adDivider;
    private Player player;

    private boolean isChordMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        prefs = getSharedPreferences("PRE_DEFAULT", MODE_PRIVATE);

        loadLayout();
        // Registered after loadLayout, so adContainer and adDivider already exist when the
        // receiver runs.
        AppBroadcasts.registerRemoveAdReceiver(removeAdReceiver);
        // True only when the "chord" extra is 5; a missing extra falls back to 1, which gives
        // false.
        isChordMode = getIntent().getIntExtra("chord", 1) == 5;
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (player != null) {
            player.resume();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) {
            player.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
        }
        // Pairs with the registration in onCreate; without it LocalBroadcastManager would keep a
        // reference to this receiver and to the destroyed activity.
        AppBroadcasts.unregisterLocalReceiver(removeAdReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Logs the screen view each time the screen becomes visible, not only on creation.
        Logger.getInstance().logScreen("设置界面");
    }

    private void loadLayout() {
        getLayoutResId();

        adContainer = (LinearLayout) findViewById(R.id.lvAds);

        adDivider = findViewById(R.id.lvadsline);
        //Ad 广告
        View adView = BannerAdManager.getInstance().loadView(BannerAdManager.listAdOne, new AdLoader.AdListener() {
            @Override
            public void onAdFailed() {

            }

            @Override
            public boolean onAdViewReady(View adView) {
                // The callback can fire after the screen has closed; returning false reports that
                // the view was not used.
                if (!destroyed) {
                    adContainer.addView(adView);
                    adContainer.setVisibility(View.VISIBLE);
                    adDivider.setVisibility(View.VISIBLE);
                    return true;
                }
                return false;
            }
        });
        // Synchronous case: the manager already had a view ready.
        if (adView != null) {
            adContainer.setVisibility(View.VISIBLE);
            adContainer.addView(adView);
            adDivider.setVisibility(View.VISIBLE);
        }

        buyLayout = (LinearLayout) findViewById(R.id.ll_buy);
        moreAppsLayout = (LinearLayout) findViewById(R.id.moreapps);
        commentView = (TextView) findViewById(R.id.tv_comment);
        proView = (TextView) findViewById(R.id.llPGetPro);
        moreAppView = (TextView) findViewById(R.id.tv_moreapp);
        audiosView = (TextView) findViewById(R.id.tv_audios);
        playerView = (TextView) findViewById(R.id.tv_player);
        this.metronomeView = (TextView) this.findViewById(R.id.tv_metronome);
        SharedPreferences preferences = getSharedPreferences("date", MODE_PRIVATE);
        toolbar = (Toolbar) findViewById(R.id.toolbar_more);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // The toolbar's navigation icon closes the screen, the same as the back key.
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        commentView.setOnClickListener(this);
        proView.setOnClickListener(this);
        moreAppView.setOnClickListener(this);
        audiosView.setOnClickListener(this);
        playerView.setOnClickListener(this);
        metronomeView.setOnClickListener(this);
        findViewById(R.id.tv_advice_problem).setOnClickListener(this);

        // 非Google版本，隐藏购买和更多应用
        if (MyApp.isOtherChannel()) {
            buyLayout.setVisibility(View.GONE);
            moreAppsLayout.setVisibility(View.GONE);
        }

        // 隐藏购买Pro
        String m_sPackageName = "com.example.realdrumsolo";
        if (m_sPackageName.equals(m_sPackageName + ".pro")) {
            proView.setVisibility(View.GONE);
            buyLayout.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View v) {
        // Each row id maps to one action; taps on any other view do nothing.
        if (v.getId() == R.id.tv_comment) {
            StoreLauncher.rateApp(this);
            Logger.getInstance().logEvent("点击", "去评论-设置", "");
        } else if (v.getId() == R.id.tv_advice_problem) {
            // Builds a mailto request with device details; see sendFeedbackEmail.
            sendFeedbackEmail();
        } else if (v.getId() == R.id.llPGetPro) {
            Logger.getInstance().logEvent("点击", "设置-Pro下载", "");
            StoreLauncher.openStoreApp(this, "com.example.realdrumsolo.pro");
        } else if (v.getId() == R.id.tv_moreapp) {
            Logger.getInstance().logEvent("点击", "设置-其他APP", "");
            StoreLauncher.openPublisherSearch(this);
        } else if (v.getId() == R.id.tv_audios) {
            Intent intent = new Intent(this, AudioListActivity.class);
            startActivity(intent);
        }  else if (v.getId() == R.id.tv_player) {
            Intent intent = new Intent(this, PlayerListActivity.class);
            // Request code 4 is passed, but onActivityResult checks only the result code.
            startActivityForResult(intent, 4);
        } else if (v.getId() == R.id.tv_metronome) {
            Intent intent = new Intent(this, Metronome.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // PlayerListActivity must set result 4 and return an Intent with a "player" extra, which
        // is passed on to MainActivity.
        if (resultCode == 4) {
            // 返回后，重启MainActivity
            String playerName = data.getStringExtra("player");
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("player", playerName);
            startActivity(intent);
            // Finishing stops this screen from staying under the new MainActivity.
            finish();
        }
    }

    private BroadcastReceiver removeAdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Hides the container and the divider together, so no stray divider line remains where
            // the ad was.
            if (intent.getAction().equals(AppBroadcasts.actionRemoveAd)) {
                // remove ad view
                adContainer.setVisibility(View.GONE);
                adDivider.setVisibility(View.GONE);
            }
        }
    };
    private SharedPreferences prefs;
    private void sendFeedbackEmail() {
        // With ACTION_SENDTO, a mailto URI limits the candidate apps to email handlers.
        Uri uri = Uri.parse("mailto:support@vendor.example");

        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
        it.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.advice_problem));
        it.putExtra(Intent.EXTRA_TEXT, buildDeviceInfo() + getString(R.string.prease_describe_adviceandproblem));
        PackageManager packageManager = getPackageManager();
        // startActivity throws ActivityNotFoundException when no app matches, so the code checks
        // first and shows a toast instead.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(it, 0);
        boolean isIntentSafe = activities != null && !activities.isEmpty();
        if (isIntentSafe) {
            startActivity(it);
        } else {
            Toast.makeText(this, "no activity", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds KEY=value lines. If the package lookup fails, the version and name are skipped and
     * the text reads "ANDROID_VERSION=…\nAPP_VERSION_NAME=\nBRAND=…\nPHONE_MODEL=…\n".
     */
    private String buildDeviceInfo() {
        StringBuilder builder = new StringBuilder();
        builder.append("ANDROID_VERSION=");
        builder.append(Build.VERSION.RELEASE);
        builder.append("\n");
        builder.append("APP_VERSION_NAME=");
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
            builder.append(packageInfo.versionName);
            builder.append("\n");
            builder.append("APP_NAME=");
            builder.append(getString(packageInfo.applicationInfo.labelRes));
        } catch (PackageManager.NameNotFoundException e) {
        }
        // This line break sits outside the try, so both the success and failure paths end the
        // version and name section before BRAND.
        builder.append("\n");
        builder.append("BRAND=");
        builder.append(Build.BRAND);
        builder.append("\n");
        builder.append("PHONE_MODEL=");
        builder.append(Build.MODEL);
        builder.append("\n");
        return builder.toString();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow closes the screen; super still runs afterwards.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press (repeat count 0) closes the screen. Held-key repeats and all
        // other keys go to super.
        if (keyCode != KeyEvent.KEYCODE_BACK || event.getRepeatCount() != 0) {
            return super.onKeyDown(keyCode, event);
        }
        finish();

        return true;
    }
}
