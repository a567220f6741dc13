/*
 * Robolectric tests that open the settings screen, tap its rows, and check what each tap starts,
 * stores or broadcasts. setUp clears the PRE_DEFAULT preferences and builds a fresh activity
 * before each test. tap clicks a view, runs the main looper so any posted work finishes, and
 * returns the next started intent, or null. install makes the shadow package manager report an app
 * for an exact intent, which moves the screen from its fallback path to the path that uses that
 * app.
 */
package com.lordavia.common.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.lordavia.common.AppBroadcasts;
import com.lordavia.drum.AudioListActivity;
import com.lordavia.drum.Metronome;
import com.lordavia.drum.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The settings screen: rate, feedback, store pages and the entries to the other screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private SettingActivity settings;

    @Before
    public void setUp() {
        // commit writes at once, so the cleared preferences are in place before the activity is
        // built.
        ctx.getSharedPreferences("PRE_DEFAULT", Context.MODE_PRIVATE).edit().clear().commit();
        // setup takes the activity through create, start and resume until it is visible.
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    private Intent tap(int id) {
        settings.findViewById(id).performClick();
        // Runs what the click posted before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the oldest intent not yet read; null when the tap started nothing.
        return shadowOf(settings).getNextStartedActivity();
    }

    /** Makes an app of the given package answer the intent. */
    private void install(Intent intent, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        // Only an intent equal to this one resolves, so its action and data must match exactly
        // what the screen builds.
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void rateMarksCommentedTellsTheAppAndOpensTheStorePage() {
        final List<Intent> told = new ArrayList<>();
        // Collects every actionCommented broadcast so the test can count them.
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told.add(intent);
            }
        }, new IntentFilter(AppBroadcasts.actionCommented));

        Intent store = tap(R.id.tv_comment);

        assertTrue(ctx.getSharedPreferences("PRE_DEFAULT", Context.MODE_PRIVATE).getBoolean("KEY_IS_COMMENTED", false));
        // Exactly one broadcast per tap; a second send would fail here.
        assertEquals(1, told.size());
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + ctx.getPackageName(), store.getDataString());
    }

    @Test
    public void feedbackMailsTheDeviceDetailsOrToastsWithoutAMailApp() {
        // With no mail app, nothing starts and the screen shows a toast instead.
        assertNull(tap(R.id.tv_advice_problem));
        assertEquals("no activity", ShadowToast.getTextOfLatestToast());

        // Now an app answers the same mailto intent, so the screen sends it.
        install(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@vendor.example")), "com.example.mail");
        Intent mail = tap(R.id.tv_advice_problem);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@vendor.example", mail.getDataString());
        assertEquals(settings.getString(R.string.advice_problem), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("ANDROID_VERSION="));
        // The trailing newline shows the app name is one of several key=value lines in the body.
        assertTrue(text, text.contains("APP_NAME=" + settings.getString(R.string.app_name_common) + "\n"));
        assertTrue(text, text.endsWith(settings.getString(R.string.prease_describe_adviceandproblem)));
    }

    /** Get Pro and more apps open web pages without the Play Store, and the Play Store itself when it is there. */
    @Test
    public void getProAndMoreAppsOpenStorePages() {
        // With no store app, both rows fall back to the web pages of the store.
        assertEquals("https://play.google.com/store/apps/details?id=com.example.realdrumsolo.pro",
                tap(R.id.llPGetPro).getDataString());
        assertEquals("https://play.google.com/store/search?q=pub:ExamplePublisher", tap(R.id.tv_moreapp).getDataString());

        // Once the store app answers the market search, the screen addresses that app directly by
        // its package.
        install(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:ExamplePublisher")), "com.android.vending");
        Intent store = tap(R.id.tv_moreapp);
        assertEquals("market://search?q=pub:ExamplePublisher", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
    }

    /** The beats list entry is followed through in DemoAndBeatsTest. */
    @Test
    public void entriesOpenTheAudioListAndTheMetronome() {
        // Both entries start explicit components, checked by class name.
        assertEquals(AudioListActivity.class.getName(), tap(R.id.tv_audios).getComponent().getClassName());
        assertEquals(Metronome.class.getName(), tap(R.id.tv_metronome).getComponent().getClassName());
    }
}
