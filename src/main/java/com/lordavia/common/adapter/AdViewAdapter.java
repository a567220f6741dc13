/*
 * RecyclerView adapter that mixes banner ad Views into a data list and reveals the data in
 * batches. setData either copies the data straight into items, when ads are off, or moves it into
 * pendingItems. loadAdsAndItems then moves one ad plus up to loadThreshold items into items.
 * Binding the last row posts a request for the next batch. Ads that arrive later through the
 * listener are placed with insertAdView. getItem returns null for ad rows.
 */
package com.lordavia.common.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lordavia.common.MyApp;
import com.lordavia.common.admanager.BannerAdManager;
import com.lordavia.core.ad.AdLoader;
import com.lordavia.core.util.LogUtils;
import com.lordavia.core.ad.AdItem;
import com.lordavia.drum.R;

import java.util.ArrayList;
import java.util.List;

public class AdViewAdapter<T> extends RecyclerView.Adapter {
    /**
     * Batch size used by loadAdsAndItems and as the paging threshold in onBindViewHolder.
     */
    protected int loadThreshold = 12; // 每次载入条目的个数
    private int totalCount = 0; // 数据总条目数
    private List<Object> items = new ArrayList<>();
    /**
     * Data not yet shown, taken from the front one batch at a time.
     */
    private List<Object> pendingItems = new ArrayList<>();
    protected final LayoutInflater inflater;
    /**
     * Passed to BannerAdManager on every load, so it must be set before setData for loads to use
     * it.
     */
    protected AdItem adConfig;
    private Context context;

    private boolean adsEnabled = true;

    protected AdViewAdapter(Context context) {
        super();
        this.context = context;
        inflater = LayoutInflater.from(context);
        // Read once at construction, so a later purchase does not change an adapter that already
        // exists.
        adsEnabled = MyApp.shouldShowAds();
    }

    public void setData(List<T> newData) {
        // Cleared in both branches, so ads from the previous data set are dropped too.
        items.clear();
        if (adsEnabled) {
            pendingItems.clear();
            if (newData != null) {
                pendingItems.addAll(newData);
            }
            // totalCount keeps the full total; pendingItems shrinks as batches move into items.
            totalCount = pendingItems.size();
            // A late ad is inserted through insertAdView(0), which puts it after the first item.
            View adView = BannerAdManager.getInstance().loadView(adConfig, new AdLoader.AdListener() {
                @Override
                public void onAdFailed() {

                }

                @Override
                public boolean onAdViewReady(View adView) {
                    LogUtils.log("onLoadAdView setData "+" adView:"+adView);
                    if (adView!=null) {
                        return insertAdView(0,adView);
                    }
                    return false;
                }
            });
            // Position 0 marks the first fill, which ends with a full notifyDataSetChanged.
            loadAdsAndItems(0, adView);
        } else {
            if (newData != null) {
                items.addAll(newData);
            }
            notifyDataSetChanged();
        }
    }

    public void removeItem(int position) {
        // The position counts ad rows too; pendingItems and totalCount are left unchanged.
        items.remove(position);
        notifyItemRemoved(position);
    }

    private class AdViewHolder extends RecyclerView.ViewHolder {
        LinearLayout rootLayout;
        AdViewHolder(View view) {
            super(view);
            rootLayout = (LinearLayout) view.findViewById(R.id.root);
        }
    }

    protected int getLayoutResId() {
        return R.layout.express_ad_view_item;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row reports type 1, so one holder type and one layout serve all rows.
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AdViewHolder(inflater.inflate(getLayoutResId(), parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == 1) {
            AdViewHolder adHolder = (AdViewHolder) holder;
            View adView = (View) items.get(position);
            // A View can have only one parent, so the ad is detached from its old row first;
            // otherwise addView would throw IllegalStateException.
            if (adView.getParent() != null && adView.getParent() instanceof LinearLayout) {
                ((LinearLayout) adView.getParent()).removeAllViews();
            }
            adHolder.rootLayout.removeAllViews();
            adHolder.rootLayout.addView(adView);
        }

        // 检查是否剩余条目，并载入
        if (adsEnabled && totalCount > loadThreshold) {
            // Checked and loaded after this bind's layout, which must not see the list change.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // 检测是否是最后一条数据
                    if (position == items.size() - 1) {
                        // Example: an ad plus 12 items make 13 rows; binding row 12 requests the
                        // next batch at position 13, the current end.
                        loadItemsAt(position + 1);
                    }
                }
            });
        }
    }


    /**
     * 在指定位置插入广告
     */
    private boolean insertAdView(int position, View ad) {
        boolean succ = false;
        // Position 0 means the ad goes after the first item. With an empty list it becomes the
        // only row.
        if (position == 0) {
            if (items.size() > 0) {
                position = 1;
                items.add(position, ad);
            } else {
                position = 0;
                items.add(position, ad);
            }
            notifyItemInserted(position);
            succ = true;
        } else {
            // Other positions are accepted only inside the current list; otherwise false is
            // returned and the ad is not added.
            if (items.size() > position) {
                items.add(position, ad);
                notifyItemInserted(position);
                succ = true;
            }
        }
        return succ;
    }

    private void loadItemsAt(int position) {
        loadAdsAndItems(position, null);
    }

    private void loadAdsAndItems(final int position, View adView) {
        // Empty data (totalCount 0) still continues, so notifyDataSetChanged clears the view. With
        // data and nothing pending, paging stops here.
        if (totalCount > 0) {
            if (pendingItems.size() == 0) { // 待显示条目已全部载入，直接返回
                return;
            }
        }
        boolean usePosition = position != 0; // 是否使用局部更新模式

        int count = 0;
        if (position > 0) {
            // Each later batch requests its own ad. A synchronous ad is appended at the end, which
            // equals position; a late one goes in at position through insertAdView.
            adView = BannerAdManager.getInstance().loadView(adConfig, new AdLoader.AdListener() {
                @Override
                public void onAdFailed() {

                }

                @Override
                public boolean onAdViewReady(View adView) {
                    LogUtils.log("onLoadAdView position:" + position);
                    return insertAdView(position,adView);
                }
            });
            // 添加广告Adview
            if (adView != null) {
                LogUtils.log("getAdView ad:" + adView + " position=" + position);
                items.add(adView);
                count++;
            }
        } else {
            LogUtils.log("getAdView adView:" + adView);
            if (adView != null) {
                items.add(adView);
                count++;
            }
        }

        // 添加条目
        if (pendingItems.size() > loadThreshold) { // 将剩余条目的下一批移动到显示列表
            for (int i = 0; i < loadThreshold; i++) {
                items.add(pendingItems.remove(0));
                count++;
            }
        } else { // 剩余的条目为最后几条，都显示
            count += pendingItems.size();
            items.addAll(pendingItems);
            pendingItems.clear();
        }
        // 通知数据变化: at once, so no layout sees the changed list before RecyclerView is told
        if (usePosition) {
            // The range starts at position, the old list end, and covers count rows: the ad (0 or
            // 1) plus the moved items.
            notifyItemRangeInserted(position, count);
        } else {
            notifyDataSetChanged();
        }

    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @SuppressWarnings("unchecked")
    public T getItem(int position) {
        T item = (T) items.get(position);
        // Ad rows return null, so callers must handle null for those positions.
        if (item instanceof View) {
            return null;
        }
        return item;
    }

}
