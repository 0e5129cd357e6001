/*
 * Compound list row that inflates the app_list_item layout into itself and exposes setters for the
 * title and company text plus the icon view, so callers load the image into that view themselves.
 */
package com.velnenor.centralappsbrasil.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.centralappsbrasil.R;

public class AppItemView extends RelativeLayout {
    
    private CachedImageView mIcon;
    private TextView mTitle;
    private TextView mCompany;

    public AppItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    /**
     * The layout must define app_icon as a CachedImageView and app_title and app_company as
     * TextViews, or the casts fail.
     */
    private void init() {
        inflate(getContext(), R.layout.app_list_item, this);
        mIcon = (CachedImageView) findViewById(R.id.app_icon);
        mTitle = (TextView) findViewById(R.id.app_title);
        mCompany = (TextView) findViewById(R.id.app_company);
    }
    
    public void setTitle(String title) {
        mTitle.setText(title);
    }
    
    public CachedImageView getNetworkImageView() {
        return mIcon;
    }
    
    public void setCompany(String company) {
        mCompany.setText(company);
    }

}
