/*
 * Opens ProductActivity with image and video extras in the array-like form of the scan answer. It
 * checks that the pager builds one page per entry, an image first, loaded from the backend, and a
 * video second. It also checks that there is one indicator dot per page and that the close button
 * finishes the screen.
 */
package com.dorvitra.nfctool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.devbrackets.android.exomedia.ui.widget.VideoView;
import com.dorvitra.nfctool.ui.ProductActivity;
import com.dorvitra.nfctool.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.BackendStub;

/** Job 7: the Product screen, with the media of the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProductTest {

    @Test
    public void pagesShowEachImageAndVideoWithDotsAndClose() throws Exception {
        // The backend must be running before the activity starts, so the image load reaches it.
        BackendStub backend = Host.backend();
        // The extras as MainActivity hands on the backend's answer.
        Activity product = Host.start(new Intent(RuntimeEnvironment.getApplication(), ProductActivity.class)
                .putExtra(Constants.IMAGE_URL, "[\"/media/product.png\"]")
                .putExtra(Constants.VIDEO_URL, "[\"/media/product.mp4\"]"));
        ViewPager pager = product.findViewById(R.id.mViewPager);
        assertEquals(2, pager.getAdapter().getCount());
        // With two pages and ViewPager's default of one offscreen page, both pages are attached at
        // once, so child 1 is the video.
        ImageView image = (ImageView) pager.getChildAt(0);
        Host.waitFor(() -> image.getDrawable() != null);
        assertTrue(pager.getChildAt(1) instanceof VideoView);
        ViewGroup dots = product.findViewById(R.id.mDotsIndicator);
        // The indicator keeps its dots inside its first child group, one dot per page.
        assertEquals(2, ((ViewGroup) dots.getChildAt(0)).getChildCount());
        product.findViewById(R.id.mProductCloseButton).performClick();
        assertTrue(product.isFinishing());
        backend.stop();
    }
}
