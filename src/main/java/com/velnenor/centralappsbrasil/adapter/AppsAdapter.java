/*
 * Feeds the app grid from CabManager's app list. updateAppsList replaces the whole list and
 * notifies the grid. getView reuses each cell's AppItemView and the holder kept in its tag, then
 * fills in the title, the company and an icon whose address is CabManager.S3_ROOT_URL plus the
 * app's icon name.
 */
package com.velnenor.centralappsbrasil.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.velnenor.centralappsbrasil.model.App;
import com.velnenor.centralappsbrasil.model.CabManager;
import com.velnenor.centralappsbrasil.view.AppItemView;
import com.velnenor.centralappsbrasil.view.CachedImageView;

import java.util.ArrayList;
import java.util.List;

public class AppsAdapter extends BaseAdapter {

    /* Tag of each grid cell */
    public static class ViewHolderBase {
        public String packageName;
        public CachedImageView icon;
    }

    private Context mContext;
    /**
     * Starts empty, so the grid shows no cells until updateAppsList is first called.
     */
    private List<App> mApps = new ArrayList<>();

    public AppsAdapter(Context context) {
        mContext = context;
    }

    public void updateAppsList() {
        mApps = CabManager.getInstance().getApps();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mApps.size();
    }

    @Override
    public App getItem(int position) {
        return mApps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is one this method made earlier, so the cast holds; a null means a new
        // cell, which also gets a new holder.
        AppItemView view = (AppItemView) convertView;
        if (view == null) {
            view = new AppItemView(mContext, null);
            view.setTag(new ViewHolderBase());
        }
        App app = getItem(position);
        ViewHolderBase holder = (ViewHolderBase) view.getTag();
        holder.packageName = app.getPackageName();
        holder.icon = view.getNetworkImageView();
        view.setTitle(app.getTitle());
        view.setCompany(app.getCompany());
        holder.icon.setImageUrl(CabManager.S3_ROOT_URL + app.getIcon());
        return view;
    }
}
