/*
 * Lists files as rows among AdViewAdapter's other rows, and tapping a file row opens a two-entry
 * menu. Choosing the first entry reads the whole file as text, sets it as the "player" extra of a
 * result Intent with result code 4, and finishes the activity, so the text goes back to the
 * activity that started this one. Choosing the second deletes the file and, only when that
 * succeeds, shows a toast and removes the row. Null items are passed to the base adapter.
 */
package com.lordavia.drum.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lordavia.common.MyApp;
import com.lordavia.common.adapter.AdViewAdapter;
import com.lordavia.common.admanager.BannerAdManager;
import com.lordavia.drum.MainActivity;
import com.lordavia.drum.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileMenuAdapter extends AdViewAdapter<File> {
    /**
     * One array shared by every row's menu; its index order must match the switch cases in the
     * click handler (0 plays, 1 deletes).
     */
    String[] menuItems;

    /**
     * Used to load strings, build dialogs and toasts, and set the result before finishing.
     */
    private Activity activity;

    public FileMenuAdapter(Activity activity) {
        super(activity);
        loadThreshold = 8;
        adConfig = BannerAdManager.listAdOne;
        this.activity = activity;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = holder.getItemViewType();
        // Rebuilt from resources on each bind, so every dialog opened afterwards uses the latest
        // array.
        menuItems=new String[2];
        menuItems[0]=activity.getString(R.string.playmusic);
        menuItems[1]=activity.getString(R.string.delete);
        if (viewType == 2) {
            final ItemHolder rvHolder = (ItemHolder) holder;

            // Non-null here, because view type 2 is given only to non-null items.
            final File file = getItem(position);

            rvHolder.nameView.setText(file.getName());
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            rvHolder.dateView.setText(activity.getResources().getString(R.string.create_time,format.format(new Date(file.lastModified()))));
            rvHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item is looked up again at click time, since deletions can move this row
                    // to a new position.
                    final File file = getItem(rvHolder.getAdapterPosition());
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setItems(menuItems, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the index of the chosen entry in menuItems.
                            switch (which) {
                                case 0://播放
                                    StringBuffer sb = new StringBuffer();
                                    // The file is read as text in 1KB chunks using the default
                                    // charset, and its whole content is the beat passed to the
                                    // player.
                                    byte[] data = new byte[1024];
                                    try {
                                        FileInputStream fs = new FileInputStream(file.getPath());
                                        // read returns -1 at the end of the stream, and any value
                                        // up to 0 ends the loop; each positive count appends
                                        // exactly that many bytes in file order.
                                        while (true) {
                                            int i = fs.read(data);
                                            if (i <= 0) {
                                                break;
                                            } else {
                                                sb.append(new String(data, 0, i));
                                            }
                                        }
                                        fs.close();
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                        // On a read error the handler returns before setting a
                                        // result, so the activity stays open.
                                        return;
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        return;
                                    }
                                    String recordJson = sb.toString();
                                    Intent intent = new Intent(activity, MainActivity.class);
                                    intent.putExtra("player", recordJson);
                                    // The result is set before finish so that the starting
                                    // activity receives code 4 together with the extra.
                                    activity.setResult(4, intent);
                                    activity.finish();
                                    break;

                                case 1://删除
                                    // A fresh File is built from the item's path, and only that
                                    // file is deleted.
                                    final File target = new File(file.getPath());
                                    if (target.delete()) {
                                        Toast.makeText(activity, activity.getResources().getString(R.string.delete_succeed, target.getName()), Toast.LENGTH_SHORT).show();
                                        // Uses the holder's current position so the right row is
                                        // removed even if earlier rows have gone.
                                        removeItem(rvHolder.getAdapterPosition());
                                    }
                                    break;
                            }
                        }
                    });
                    builder.show();
                }
            });
        }
        // The base bind runs for all rows after the file-specific setup.
        super.onBindViewHolder(holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Only file rows use audio_item; other types are created by the base adapter.
        if (viewType == 2) {
            return new ItemHolder(inflater.inflate(R.layout.audio_item, parent, false));
        } else {
            return super.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A null item leaves the type to the base class.
        File file = getItem(position);
        if (file != null) {
            return 2;
        }
        return super.getItemViewType(position);
    }

    @Override
    protected int getLayoutResId() {
      // The ad row layout is chosen by the same vendor and channel flags as FileAdapter.
      if (MyApp.isXiaomi() || MyApp.isHuaweiDomestic()) {
            return R.layout.express_xiaomi_ad_view_item;
        } else {
            return R.layout.express_ad_view_item;
        }
    }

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
            // Unlike FileAdapter's rows, these rows show a fixed play icon.
            iconView.setBackgroundResource(R.drawable.ic_play);
            container = itemView;
        }
    }
}
