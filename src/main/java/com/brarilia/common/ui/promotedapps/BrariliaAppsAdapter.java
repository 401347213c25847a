/*
 * Backs a list of promoted apps in which each row shows an item's title, description and icon,
 * plus a button labelled open or install depending on whether that package is installed right now.
 * setData replaces the rows and sortByInstallStatus reorders them so apps that are not installed
 * come first; both refresh the list. Button taps are passed as a package name to the Callback
 * given at construction. The install check runs again on every bind and every comparison, so
 * labels and order follow the device only when rows are redrawn or re-sorted.
 */
package com.brarilia.common.ui.promotedapps;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarilia.common.BuildConfig;
import com.brarilia.common.R;
import com.brarilia.common.utils.PackageUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BrariliaAppsAdapter extends BaseAdapter {

    private static final String TAG = "BrariliaAppsAdapter";
    /**
     * Owned by the adapter: setData copies the caller's item references into it, so later changes
     * to the caller's collection do not reach the rows until setData runs again.
     */
    private List<PromotedAppItem> mData = new ArrayList<>();
    private Callback mCallback;
    /**
     * Built once from the constructor's context and reused by every sortByInstallStatus call.
     */
    private Comparator<PromotedAppItem> mComparator;

    public BrariliaAppsAdapter(Context context, Callback callback) {
        mCallback = callback;
        mComparator = new InstallStatusComparator(context);
    }

    public void setData(Collection<PromotedAppItem> data) {
        // Clearing before addAll makes this a replace, not an append; the argument must not be
        // null, or addAll throws after the old rows are already gone.
        mData.clear();
        mData.addAll(data);
        notifyDataSetChanged();
    }

    public void sortByInstallStatus() {
        // Collections.sort is stable, so items with the same install status keep their setData
        // order; for example [A installed, B not, C not] becomes [B, C, A].
        Collections.sort(mData, mComparator);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids do not follow an item when sorting moves it.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        ViewHolder holder;
        // Inflation and view lookups happen only for new rows; a recycled row gets its ViewHolder
        // back from the tag set here.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_promoted_app, parent,
                    false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        PromotedAppItem item = (PromotedAppItem) getItem(position);
        final String packageName = item.getPackageName();
        boolean appInstalled = PackageUtilities.isPackageInstalled(context, packageName);

        // A recycled row is made visible again explicitly rather than relying on the state it had
        // for its previous item.
        holder.layout.setVisibility(View.VISIBLE);
        holder.title.setText(item.getTitle());
        holder.desc.setText(item.getDescription());
        holder.icon.setImageResource(item.getIconResId());
        holder.button.setText(
                appInstalled ? R.string.promo_open_action : R.string.promo_install_action);
        holder.button.setTag(item);
        // A new listener on each bind replaces the previous one and captures this item's package
        // name, so a recycled row never reports the item it showed before.
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onListItemClicked(packageName);
                }
            }
        });
        // Receives the title after setText, so in debug builds the row's id matches the item now
        // bound, not the recycled row's previous item.
        assignIdToPromoLayout(convertView, holder.title.getText());

        return convertView;
    }

    /**
     * Runs in debug builds only. It gives the row holder (the row's first child, whose id this
     * replaces) a fixed id for each known app, matched against the localized titles. Unknown
     * titles get the layout's id back.
     */
    private void assignIdToPromoLayout(View convertView, CharSequence title) {
        if (BuildConfig.DEBUG && convertView != null) {
            Log.d(TAG, "assignIdToPromoLayout " + title);
            RelativeLayout rowHolder = (RelativeLayout) ((ViewGroup) convertView).getChildAt(0);
            Context context = convertView.getContext();
            if (rowHolder != null) {
                rowHolder.setId(R.id.promo_item_holder);
                if (title.equals(context.getString(R.string.promo_av_title))) {
                    rowHolder.setId(R.id.av_cross_promo);
                } else if (title.equals(context.getString(R.string.promo_optimizer_title))) {
                    rowHolder.setId(R.id.optimizer_cross_promo);
                } else if (title.equals(context.getString(R.string.promo_pwm_title))) {
                    rowHolder.setId(R.id.pwm_cross_promo);
                } else if (title.equals(context.getString(R.string.promo_vpn_title))) {
                    rowHolder.setId(R.id.vpn_cross_promo);
                } else if (title.equals(context.getString(R.string.promo_qr_title))) {
                    rowHolder.setId(R.id.qrscanner_cross_promo);
                }
            }
        }
    }

    /**
     * Implemented by the host (here the fragment), which decides whether to launch or install the
     * package.
     */
    public interface Callback {

        void onListItemClicked(String packageName);
    }

    /**
     * Caches the row's subviews so getView skips findViewById on recycled rows; each id must exist
     * in item_promoted_app, or that field is null and binding throws.
     */
    class ViewHolder {
        ViewGroup layout;
        TextView title;
        TextView desc;
        Button button;
        ImageView icon;

        ViewHolder(View view) {
            layout = view.findViewById(R.id.layout);
            title = view.findViewById(R.id.title);
            desc = view.findViewById(R.id.description);
            button = view.findViewById(R.id.action);
            icon = view.findViewById(R.id.icon);
        }
    }

    /**
     * Sorts apps that are not installed before installed ones by asking the package manager for
     * both items on every comparison.
     */
    private class InstallStatusComparator implements Comparator<PromotedAppItem> {

        private Context mContext;

        InstallStatusComparator(Context context) {
            mContext = context;
        }

        @Override
        public int compare(PromotedAppItem promotedAppItem, PromotedAppItem promotedAppItem2) {
            boolean item1Installed = PackageUtilities
                    .isPackageInstalled(mContext, promotedAppItem.getPackageName());
            boolean item2Installed = PackageUtilities
                    .isPackageInstalled(mContext, promotedAppItem2.getPackageName());

            // Example: first not installed and second installed gives -1, so the first sorts
            // earlier; the reverse gives 1; two with the same status give 0 and keep their
            // relative order.
            if (!item1Installed && item2Installed) {
                return -1;
            }

            if (item1Installed && !item2Installed) {
                return 1;
            }

            return 0;
        }
    }
}
