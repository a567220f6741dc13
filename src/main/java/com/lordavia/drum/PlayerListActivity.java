/*
 * Shows the record directory's files in an EmptyRecyclerView that is given an empty-state text
 * view. Each load runs LoadFilesTask on the thread pool: the background step lists plain files and
 * sorts them by modification time, and the UI step hands a copy to the adapter. A load starts from
 * onCreate when read permission is already held, from a granted permission result, and from
 * onResume once the permission dialog can close. It also starts from either broadcast action the
 * receiver handles. The ad player follows the activity's resume, pause and destroy.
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
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.lordavia.common.AppBroadcasts;
import com.lordavia.common.act.BaseActivity;
import com.lordavia.common.widget.PermissionDialog;
import com.lordavia.common.widget.WrapContentLinearLayoutManager;
import com.lordavia.core.ad.Player;
import com.lordavia.core.log.Logger;
import com.lordavia.drum.adapter.FileMenuAdapter;
import com.lordavia.drum.audio.AudioStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the files in the app's record directory, newest first. It reloads when a file is deleted or
 * ads are removed.
 */
public class PlayerListActivity extends BaseActivity implements View.OnClickListener {
    private FileMenuAdapter adapter;
    private EmptyRecyclerView recyclerView;
    private PermissionDialog permissionDialog;
    /**
     * Set in onDestroy so that a permission result arriving afterwards does not show the dialog.
     */
    private boolean destroyed = false;

    /**
     * Both actions reload the list. The remove-ad action also hides the ad view when the layout
     * contains one.
     */
    private BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AppBroadcasts.actionDeleteVideo)) {
                // 删除了一条文件，重新载入
                new LoadFilesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (intent.getAction().equals(AppBroadcasts.actionRemoveAd)) { // 广告已移除，重新载入
                new LoadFilesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                View adView = findViewById(R.id.ad);
                if (adView != null) adView.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Each lifecycle callback checks it for null before use.
     */
    private Player player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player_list);
        findViewById(R.id.back).setOnClickListener(this);

        initAd();

        recyclerView = (EmptyRecyclerView) findViewById(R.id.playerListView);

        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        TextView emptyText = (TextView) findViewById(R.id.player_null);
        recyclerView.setEmptyView(emptyText);

        recyclerView.setLayoutManager(layoutManager);
        adapter = new FileMenuAdapter(this);
        recyclerView.setAdapter(adapter);
        // Registered before the early return below, so it is registered on both paths, and
        // onDestroy unregisters it.
        AppBroadcasts.registerRemoveAdReceiver(mediaReceiver);
        // 检查Android 6.0所需权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Request code 20 is matched in onRequestPermissionsResult. Returning here leaves
                // the first load to that callback or to onResume.
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 20);
                return;
            }
        }

        new LoadFilesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (player != null) player.resume();
        // 处理Android M 系统动态请求权限后的流程
        if (permissionDialog != null && permissionDialog.isShowing() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            permissionDialog.dismiss();

            new LoadFilesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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
        destroyed = true;
        AppBroadcasts.unregisterLocalReceiver(mediaReceiver);
        if (player != null) player.release();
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
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An interrupted request delivers empty arrays and is taken as cancelled.
        if (requestCode == 20 && grantResults.length > 0) {
            // Only the first entry is checked for a grant, matching the single permission
            // requested with code 20.
            if (permissions[0].equals(Manifest.permission.READ_EXTERNAL_STORAGE) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                new LoadFilesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // Builds the description from each denied permission and adds a line break after
                // every entry but the last. With only the read permission denied, the text is just
                // the storage description.
                if ((permissionDialog == null || !permissionDialog.isShowing())) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < permissions.length; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                sb.append(getString(R.string.desc_write_external_storage));
                            }
                            if (i < permissions.length - 1) {
                                sb.append(" <br> ");
                            }
                        }
                    }
                    permissionDialog = new PermissionDialog(this);
                    permissionDialog.setDescription(Html.fromHtml(sb.toString()));
                    // Cancel closes the screen. OK has no action here, so access granted later is
                    // handled by onResume.
                    permissionDialog.setListener(new PermissionDialog.PermissionTipListener() {
                                @Override
                                public void onCancelClicked() {
                                    finish();
                                }

                                @Override
                                public void onOkClicked() {
                                }
                            }
                    );
                    if (destroyed) return;
                    permissionDialog.show();
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * An AsyncTask instance can execute only once, so every load creates a new task.
     */
    private class LoadFilesTask extends AsyncTask<String, Void, List<File>> {
        @Override
        protected List<File> doInBackground(String... params) {
            return loadFiles(params);
        }

        @Override
        protected void onPostExecute(List<File> files) {
            showFiles(files);
        }

        protected List<File> loadFiles(String... params) {
            // listFiles returns null when the directory is missing or cannot be read, which leaves
            // the list empty. Subdirectories are skipped.
            File[] recordFiles = AudioStorage.getRecordDir(PlayerListActivity.this).listFiles();
            List<File> files = new ArrayList<>();
            if (recordFiles != null) {
                for (File file : recordFiles) {
                    if (file.isFile()) {
                        files.add(file);
                    }
                }
            }
            // newest first
            Collections.sort(files, new Comparator() {
                // Sorts newest first: a file modified at 2000 ms comes before one at 1000 ms.
                // Equal times keep their listed order because Collections.sort is stable.
                public int compare(Object o1, Object o2) {
                    return compareByModified((File) o1, (File) o2);
                }

                public int compareByModified(File f1, File f2) {
                    if (f1.lastModified() > f2.lastModified()) {
                        return -1;
                    } else if (f1.lastModified() == f2.lastModified()) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            });
            return files;
        }

        protected void showFiles(List<File> files) {
            // Gives the adapter a fresh list rather than the task's own list.
            List<File> recentFileList = new ArrayList<>();
            recentFileList.addAll(files);
            adapter.setData(recentFileList);
        }
    }
}
