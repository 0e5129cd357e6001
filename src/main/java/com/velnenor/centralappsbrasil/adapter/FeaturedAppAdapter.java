/*
 * Feeds the featured gallery from CabManager's featured items, which mix apps and advertisements.
 * updateAppsList swaps in the current list and notifies the gallery. getView inflates the item
 * layout only when no view is recycled and keeps a holder in its tag. On every bind it resets the
 * package name and loads the item's feature graphic from CabManager.S3_ROOT_URL plus its name.
 */
package com.velnenor.centralappsbrasil.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.velnenor.centralappsbrasil.R;
import com.velnenor.centralappsbrasil.model.App;
import com.velnenor.centralappsbrasil.model.CabManager;
import com.velnenor.centralappsbrasil.model.Item;
import com.velnenor.centralappsbrasil.view.CachedImageView;

import java.util.ArrayList;
import java.util.List;

public class FeaturedAppAdapter extends BaseAdapter {

    /* Tag of each gallery item; packageName is null for an advertisement */
    public static class ViewHolder {
        public String packageName;
        public CachedImageView image;
    }

    private Context mContext;
    private List<Item> mItems = new ArrayList<>();

    public FeaturedAppAdapter(Context context) {
        mContext = context;
    }

    public void updateAppsList() {
        mItems = CabManager.getInstance().getFeaturedItens();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Item getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // attachToRoot is false because the gallery adds the returned view itself.
            view = LayoutInflater.from(mContext).inflate(R.layout.featured_app_item, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.image = (CachedImageView) view.findViewById(R.id.featured_app_graphic);
            view.setTag(holder);
        }
        Item item = getItem(position);
        ViewHolder holder = (ViewHolder) view.getTag();
        // Set on every bind, not only on inflate, because a recycled view may last have shown
        // another item; an advertisement clears it to null.
        holder.packageName = item instanceof App ? ((App) item).getPackageName() : null;
        holder.image.setImageUrl(CabManager.S3_ROOT_URL + item.getFeatureGraphic());
        return view;
    }
}
