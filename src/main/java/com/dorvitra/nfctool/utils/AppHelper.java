/*
 * Shows short bottom-anchored AppMsg notices, in the primary-dark colour for normal messages and
 * the red error colour for errors, and converts density-independent pixels to pixels.
 */
package com.dorvitra.nfctool.utils;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.app.AppCompatActivity;

import com.devspark.appmsg.AppMsg;
import com.dorvitra.nfctool.R;

public class AppHelper {

    private static final int TOAST_DURATION = 3000;

    /**
     * Resource-id overloads resolve the string through the activity and then delegate to the
     * String versions.
     */
    public static void showToast(AppCompatActivity activity, int msgId) {
        showToast(activity, activity.getString(msgId));
    }

    public static void showToast(AppCompatActivity activity, String msg) {
        AppMsg.makeText(activity, msg, new AppMsg.Style(TOAST_DURATION, R.color.colorPrimaryDark))
                .setLayoutGravity(Gravity.BOTTOM)
                .show();
    }

    public static void showErrorToast(AppCompatActivity activity, int msgId) {
        showErrorToast(activity, activity.getString(msgId));
    }

    public static void showErrorToast(AppCompatActivity activity, String msg) {
        AppMsg.makeText(activity, msg, new AppMsg.Style(TOAST_DURATION, R.color.colorRedError))
                .setLayoutGravity(Gravity.BOTTOM)
                .show();
    }

    /**
     * Multiplies dp by the display density, so 16 dp on a density-2.0 screen gives 32.0 px; a null
     * dp fails on unboxing.
     */
    public static Float dpToPx(Resources resources, Float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                resources.getDisplayMetrics());
    }
}
