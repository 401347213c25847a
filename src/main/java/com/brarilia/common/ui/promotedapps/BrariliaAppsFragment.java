/*
 * Shows a header and a list of promoted apps, and launches or installs whichever one is tapped.
 * newInstance keeps the campaign source, optional header text and optional app list in fields.
 * onCreateView builds the list from those fields, or, if no list was given, from every
 * PromotedAppResources entry except the running package. onResume re-sorts so install changes made
 * while away show up. The fragment is the adapter's Callback, so button taps arrive in
 * onListItemClicked.
 */
package com.brarilia.common.ui.promotedapps;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brarilia.common.R;
import com.brarilia.common.utils.PackageUtilities;

import java.util.ArrayList;
import java.util.List;

public class BrariliaAppsFragment extends Fragment implements BrariliaAppsAdapter.Callback {

    private static final String TAG = "BrariliaAppsFragment";
    private BrariliaAppsAdapter mAdapter;
    private ListView mListView;
    private String mCampaignSource;
    private String mHeaderDesc;
    private List<PromotedAppItem> mPromotedAppList;

    public static BrariliaAppsFragment newInstance(String campaignSource) {
        // Null header text keeps the header layout's own text, and a null list makes onCreateView
        // build the default app list.
        return newInstance(campaignSource, null, null);
    }

    public static BrariliaAppsFragment newInstance(String campaignSource, String headerDesc,
            List<PromotedAppItem> appList) {
        BrariliaAppsFragment fragment = new BrariliaAppsFragment();
        fragment.mCampaignSource = campaignSource;
        fragment.mHeaderDesc = headerDesc;
        fragment.mPromotedAppList = appList;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_brarilia_apps_content, container, false);
        mListView = view.findViewById(R.id.list_brarilia_apps);
        View headerView = inflater
                .inflate(R.layout.fragment_brarilia_apps_header, mListView, false);
        // Null or empty text leaves whatever text the header layout already defines.
        if (!TextUtils.isEmpty(mHeaderDesc)) {
            ((TextView) headerView.findViewById(R.id.textView)).setText(mHeaderDesc);
        }
        // Only null triggers the default list; an empty list passed in is kept, and the screen
        // then shows only the header.
        if (mPromotedAppList == null) {
            mPromotedAppList = getOtherBrariliaApps();
        }

        mAdapter = new BrariliaAppsAdapter(getContext(), this);
        mAdapter.setData(mPromotedAppList);

        // The header goes in before setAdapter, so the list shows it as its first row above the
        // apps.
        mListView.addHeaderView(headerView);
        mListView.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume follows onCreateView in the fragment lifecycle, so mAdapter is set here; the
        // sort also reorders rows after the user returns from installing an app.
        mAdapter.sortByInstallStatus();
    }

    @Override
    public void onListItemClicked(String packageName) {
        Context context = getContext();
        // Installed apps are launched (one that is disabled or has no launcher screen has no
        // launch intent, and the tap does nothing). Others open their store page, tagged with the
        // campaign source.
        if (PackageUtilities.isPackageInstalled(context, packageName)) {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent != null) {
                // setFlags replaces every flag the launch intent carried, leaving only NEW_TASK so
                // the app starts in its own task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } else {
            PackageUtilities.launchStorePage(context, packageName, mCampaignSource);
        }
    }

    /**
     * Builds the default list from PromotedAppResources, resolving title and description strings
     * in this context's locale.
     */
    private List<PromotedAppItem> getOtherBrariliaApps() {
        Context context = getContext();
        String pkgToExclude = context.getPackageName();
        List<PromotedAppItem> list = new ArrayList<>();

        for (PromotedAppResources item : PromotedAppResources.values()) {
            // Leaves out the host app itself; for example, inside one of the promoted apps its own
            // entry is not offered.
            if (!pkgToExclude.equals(item.getPackageName())) {
                list.add(new PromotedAppItem(item.getPackageName(),
                        context.getString(item.getTitleResId()),
                        context.getString(item.getDescResId()), item.getIconResId()));
            }
        }

        return list;
    }
}
