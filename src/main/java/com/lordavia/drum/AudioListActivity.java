/*
 * Shows the audio files found in AudioStorage's directory, newest first, in an EmptyRecyclerView
 * backed by a FileAdapter. The directory is listed and sorted on a background thread by
 * LoadAudioTask, and the result reaches the adapter on the main thread. On Android 6 and up, the
 * read-storage permission is requested before loading; a refusal shows a PermissionDialog whose
 * cancel button closes the screen, and onResume reloads once the permission turns up while that
 * dialog is open. A local broadcast receiver reloads the list and, for the remove-ad action, hides
 * the ad view.
 */
package com.lordavia.drum;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.lordavia.common.AppBroadcasts;
import com.lordavia.common.act.BaseActivity;
import com.lordavia.common.widget.PermissionDialog;
import com.lordavia.common.widget.WrapContentLinearLayoutManager;
import com.lordavia.core.ad.Player;
import com.lordavia.core.log.Logger;
import com.lordavia.drum.adapter.FileAdapter;
import com.lordavia.drum.audio.AudioStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AudioListActivity extends BaseActivity implements View.OnClickListener {
    private EmptyRecyclerView recyclerView;
    private FileAdapter adapter;
    /**
     * Set in onDestroy, so a permission result that arrives late does not show a dialog for a
     * destroyed activity.
     */
    private boolean destroyed = false;
    /**
     * Kept so a second refusal does not stack another dialog, and so onResume can dismiss it once
     * the permission has been granted elsewhere.
     */
    private PermissionDialog permissionDialog;
    private Player player;

    /**
     * Both actions reload the list from disk; the remove-ad action also hides the ad view.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AppBroadcasts.actionDeleteVideo)) {
                new LoadAudioTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            } else if (intent.getAction().equals(AppBroadcasts.actionRemoveAd)) {
                new LoadAudioTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                // The ad view is hidden only when the layout contains one.
                View ad = findViewById(R.id.ad);
                if (ad != null) {
                    ad.setVisibility(View.GONE);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_list);

        findViewById(R.id.back).setOnClickListener(this);
        initCommonViews();
        // The empty view is set before the adapter, so setAdapter's first empty check already has
        // both and shows the empty text until the files arrive.
        recyclerView = (EmptyRecyclerView) findViewById(R.id.audioListView);
        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        TextView emptyView = (TextView) findViewById(R.id.audio_null);
        recyclerView.setEmptyView(emptyView);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new FileAdapter(this);
        recyclerView.setAdapter(adapter);

        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        AppBroadcasts.registerRemoveAdReceiver(receiver);
        // From Android 6 the read permission is granted at runtime, so loading waits for it;
        // request code 20 is matched in onRequestPermissionsResult. Below 6 the permission is
        // granted at install and loading starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 20);
            } else {
                new LoadAudioTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            }
        } else {
            new LoadAudioTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        if(player != null){
            player.resume();
        }
        // Only while the refusal dialog is up, which covers the user granting access in system
        // settings and coming back.
        if (permissionDialog != null) {
            if (permissionDialog.isShowing()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Reload the list once the read permission has been granted
                    if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    // The dialog is dismissed before loading, so the list replaces it.
                    permissionDialog.dismiss();
                    new LoadAudioTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(player!=null){
            player.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        AppBroadcasts.unregisterLocalReceiver(receiver);
        if (player != null) {
            player.destroy();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.getInstance().logScreen("音频列表界面");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An interrupted request delivers empty arrays and is taken as cancelled.
        if (requestCode == 20 && grantResults.length > 0) {
            // Only the first entry is examined, which holds since this screen requests
            // READ_EXTERNAL_STORAGE alone.
            if ((permissions[0].equals(Manifest.permission.READ_EXTERNAL_STORAGE)
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                new LoadAudioTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            } else {
                // A dialog already showing is left as is, rather than a second one opening on top.
                if (permissionDialog != null) {
                    if (permissionDialog.isShowing()) {
                        return;
                    }
                }
                // Builds HTML text with one line per denied permission, joined by <br>. With the
                // single denied READ_EXTERNAL_STORAGE, i is the last index, so the text is just
                // its string with no separator.
                StringBuilder pDesc = new StringBuilder();
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            pDesc.append(getString(R.string.desc_write_external_storage));
                        }
                        if (i < permissions.length - 1) {
                            pDesc.append(" <br> ");
                        }
                    }
                }
                permissionDialog = new PermissionDialog(this);
                permissionDialog.setDescription(Html.fromHtml(pDesc.toString()));
                // Cancel closes the screen.
                permissionDialog.setListener(new PermissionDialog.PermissionTipListener() {
                    @Override
                    public void onOkClicked() {

                    }

                    @Override
                    public void onCancelClicked() {
                        finish();
                    }
                });
                // Checked last, so a result that arrives after onDestroy never shows a dialog.
                if (destroyed) {
                    return;
                }
                permissionDialog.show();
            }
        }

    }

    /**
     * The raw AsyncTask lists and sorts the files in doInBackground and hands the list to
     * onPostExecute, which runs on the main thread.
     */
    private class LoadAudioTask extends AsyncTask {


        @Override
        protected Object doInBackground(Object[] params) {
            // executeOnExecutor(..., new String[0]) passes that String[] as the varargs array
            // itself, so this cast holds.
            return loadAudioFiles((String[]) params);
        }

        @Override
        protected void onPostExecute(Object obj) {
            showAudioFiles((List<File>) obj);
        }

        protected List<File> loadAudioFiles(String... paths) {
            File outDir = AudioStorage.getAudiosDir(AudioListActivity.this);
            // listFiles returns null when the directory cannot be read, which leads to an empty
            // list.
            File[] files = outDir.listFiles();
            List<File> filteredFiles = new ArrayList<>();
            if (files != null)
                for (File file : files) {
                    if (file.isFile()) {
                        // Any name containing ".temp" is hidden, wherever it appears: both
                        // "a.temp" and "a.temp.mp3".
                        if(!file.getName().contains(".temp"))
                            filteredFiles.add(file);
                    }
                }
            // Newest files first
            Collections.sort(filteredFiles, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareFiles((File)o1, (File)o2);
                }

                // Orders by descending lastModified. Comparing the longs directly avoids casting
                // their difference to int, which could overflow; with times 2000 and 1000 the
                // first file sorts first.
                public int compareFiles(File f1, File f2) {
                    if (f1.lastModified() > f2.lastModified()) {
                        return -1;
                    } else if (f1.lastModified() == f2.lastModified()) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            });
            return filteredFiles;
        }

        protected void showAudioFiles(List<File> files) {
            // The adapter receives its own list, separate from the task's result.
            List<File> filteredFiles = new ArrayList<>();
            filteredFiles.addAll(files);
            adapter.setData(filteredFiles);
        }

    }

}
