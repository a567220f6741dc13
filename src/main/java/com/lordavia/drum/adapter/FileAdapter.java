/*
 * Binds each non-null File to a row showing its name and last-modified time; null positions fall
 * through to AdViewAdapter, which handles the other rows. Tapping a file row opens
 * AudioDetailDialog for that file's path. The dialog's delete callback removes the file from disk
 * and from the list, and both of its callbacks may then show a page-switch ad outside the domestic
 * channel.
 */
package com.lordavia.drum.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lordavia.common.MyApp;
import com.lordavia.common.act.BaseActivity;
import com.lordavia.common.adapter.AdViewAdapter;
import com.lordavia.common.admanager.BannerAdManager;
import com.lordavia.common.admanager.PageSwitchAdManager;
import com.lordavia.common.widget.AudioDetailDialog;
import com.lordavia.drum.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Lists audio files mixed with ad rows; each file row opens the audio detail dialog when tapped.
 */
public class FileAdapter extends AdViewAdapter<File> {
    /**
     * Used for strings, toasts and as the dialog host; the cast to BaseActivity at the click means
     * the activity passed in must be one.
     */
    private Activity activity;

    public FileAdapter(Activity activity) {
        super(activity);
        // These base-class fields are set before any row is bound.
        loadThreshold = 8;
        adConfig = BannerAdManager.listAdOne;
        this.activity = activity;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The threshold is set again on every bind, not only in the constructor.
        loadThreshold = 8;
        int viewType = holder.getItemViewType();
        // View type 2 comes from getItemViewType for non-null items, so the cast to ItemHolder
        // matches the holder created for that type.
        if (viewType == 2) {
            final ItemHolder rvHolder = (ItemHolder) holder;
            final File file = getItem(position);
            rvHolder.nameView.setText(file.getName());
            // Formats the modification time in milliseconds as "yyyy-MM-dd HH:mm:ss" and inserts
            // it into the create_time string; a file that no longer exists reports 0, which shows
            // as the start of the epoch in local time.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            rvHolder.dateView.setText(activity.getResources().getString(R.string.create_time, format.format(new Date(file.lastModified()))));
            rvHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time because rows can shift after removals, so
                    // the position bound earlier may be stale.
                    final int index = rvHolder.getAdapterPosition();
                    final File file = getItem(index);
                    AudioDetailDialog dialog = new AudioDetailDialog((BaseActivity) activity, 2, file.getPath(), new AudioDetailDialog.AudioActionListener() {
                        @Override
                        public void onDeleted(String filePath) {

                            final File file = new File(filePath);
                            // The toast and row removal happen only when the delete succeeds; the
                            // ad check below runs either way.
                            if (file.delete()) {
                                Toast.makeText(activity, activity.getResources().getString(R.string.delete_succeed,file.getName()), Toast.LENGTH_SHORT).show();
                                removeItem(rvHolder.getAdapterPosition());
                            }
                            if(!MyApp.isDomesticChannel()) {
                                PageSwitchAdManager.getInstance().showAdIfAllowed(activity);
                            }
                        }

                        @Override
                        public void onRingtoneSet() {
                            if(!MyApp.isDomesticChannel()) {
                                PageSwitchAdManager.getInstance().showAdIfAllowed(activity);
                            }
                        }
                    });
                    dialog.show();
                }
            });
        }
        // The base bind runs for every row, file rows included, after the file-specific setup.
        super.onBindViewHolder(holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Only file rows use audio_item; every other type is created by the base adapter.
        if (viewType == 2) {
            return new ItemHolder(inflater.inflate(R.layout.audio_item, parent, false));
        } else {
            return super.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A null item means the position is not a file, and the base class decides its type.
        File file = getItem(position);
        if (file != null) {
            return 2;
        }
        return super.getItemViewType(position);
    }

    @Override
    protected int getLayoutResId() {
        // The ad row layout is chosen by the vendor and channel flags from MyApp.
        if (MyApp.isXiaomi() || MyApp.isHuaweiDomestic()) {
            return R.layout.express_xiaomi_ad_view_item;
        } else {
            return R.layout.express_ad_view_item;
        }
    }

    /**
     * Caches the row views once per holder; the icon background is set at creation and not changed
     * by binding.
     */
    private static class ItemHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView dateView;
        ImageView iconView;
        View container;

        ItemHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.fileName);
            dateView = (TextView) itemView.findViewById(R.id.fileCreateTime);
            iconView = (ImageView) itemView.findViewById(R.id.icon);
            iconView.setBackgroundResource(R.drawable.type_music);
            container = itemView;
        }
    }
}
