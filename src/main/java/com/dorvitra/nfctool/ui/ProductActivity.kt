/*
 * Shows a pager of product media built from two extras, IMAGE_URL and VIDEO_URL, each holding a
 * list of paths as text. Both extras are parsed the same way into ProductImage items, images first
 * and videos after, with Constants.URL prefixed to each path. The list goes to
 * ProductPagerAdapter, and a dots indicator tracks the current page. The close button only
 * finishes the activity.
 */
package com.dorvitra.nfctool.ui

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator
import com.dorvitra.nfctool.R
import com.dorvitra.nfctool.adapter.ProductPagerAdapter
import com.dorvitra.nfctool.model.ProductImage
import com.dorvitra.nfctool.utils.Constants

class ProductActivity : AppCompatActivity() {

    private val mInstance = this
    private var mImageUrl = ""
    private var mVideoUrl = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product)
        supportActionBar?.hide()
        actionBar?.hide()
        // A missing extra becomes an empty string, which skips parsing for that kind of media.
        mImageUrl = intent?.getStringExtra(Constants.IMAGE_URL) ?: ""
        mVideoUrl = intent?.getStringExtra(Constants.VIDEO_URL) ?: ""
        val products = ArrayList<ProductImage>()
        // The extras hold array-like text; strip brackets, escapes and quotes before splitting on commas.
        // An empty array, "[]", gives no items.
        if (mImageUrl != "") {
            mImageUrl = mImageUrl.replace("[", "")
            mImageUrl = mImageUrl.replace("]", "")
            mImageUrl = mImageUrl.replace("\\", "")
            mImageUrl = mImageUrl.replace("\"", "")
            // Example: "[\"/a.jpg\",\"/b.jpg\"]" becomes "/a.jpg,/b.jpg" and yields two items; the
            // filter drops empty pieces such as those left by a trailing comma.
            for(image in mImageUrl.split(',').filter { it != "" }) {
                val product = ProductImage()
                product.image = Constants.URL + image
                products.add(product)
            }
        }
        if (mVideoUrl != "") {
            mVideoUrl = mVideoUrl.replace("[", "")
            mVideoUrl = mVideoUrl.replace("]", "")
            mVideoUrl = mVideoUrl.replace("\\", "")
            mVideoUrl = mVideoUrl.replace("\"", "")
            for(image in mVideoUrl.split(',').filter { it != "" }) {
                val product = ProductImage()
                // Each item here has only video set, just as each item in the loop above has only
                // image set.
                product.video = Constants.URL + image
                products.add(product)
            }
        }
        val adapter = ProductPagerAdapter(this, products)
        val viewPager = findViewById<ViewPager>(R.id.mViewPager)
        viewPager?.adapter = adapter
        val dotsIndicator = findViewById<DotsIndicator>(R.id.mDotsIndicator)
        dotsIndicator?.setViewPager(viewPager)
        findViewById<ImageView>(R.id.mProductCloseButton)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                mInstance.finish()
            }
        })
    }
}
