/*
 * Supplies ViewPager pages for a list of product media, with one page per ProductImage. An entry
 * with an image gets an image page loaded by Picasso, and any other entry gets a video page whose
 * player is given the parsed video address. Each page view is added to the container and returned
 * as its own key, which isViewFromObject matches by identity and destroyItem removes.
 */
package com.dorvitra.nfctool.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.devbrackets.android.exomedia.ui.widget.VideoView;
import com.squareup.picasso.Picasso;
import com.dorvitra.nfctool.R;
import com.dorvitra.nfctool.model.ProductImage;

import java.util.ArrayList;

public class ProductPagerAdapter extends PagerAdapter {

    private Context mContext;
    /**
     * Kept as the caller's own list, not a copy; getCount reads its size on every call.
     */
    private ArrayList<ProductImage> mProducts;

    public ProductPagerAdapter(Context context, ArrayList<ProductImage> products) {
        super();
        this.mContext = context;
        this.mProducts = products;
    }

    @Override
    @NonNull
    public Object instantiateItem(@NonNull ViewGroup container, int position) {

        View view;
        ProductImage product = mProducts.get(position);
        boolean isImage = true;
        // A non-null image decides the page type, and the video address is read only when the
        // image is null.
        if (product.getImage() != null) {
            // Inflated without a parent, because addView attaches the view below; each layout must
            // hold a view with id source of the type cast to further down.
            view = LayoutInflater.from(mContext).inflate(R.layout.item_view_pager_image, null, false);
        } else {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_view_pager_video, null, false);
            isImage = false;
        }
        if (isImage) {
            ImageView imageView = view.findViewById(R.id.source);
            Picasso.get().load(product.getImage()).into(imageView);
        } else {
            VideoView videoView = view.findViewById(R.id.source);
            videoView.setMedia(Uri.parse(product.getVideo()));
        }
        container.addView(view);
        return view;
    }

    @Override
    public int getCount() {
        return mProducts.size();
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
