/*
 * Wraps overridePendingTransition with fixed enter and exit animation pairs for slide and fade
 * transitions. Each call affects the transition just started or finished, so it belongs right
 * after startActivity or finish.
 */
package com.renlevik.learn.app.shared;

import android.app.Activity;

import com.renlevik.learn.R;

public class NavigationAnimation {
    public static void forwardSlideAnimation(Activity context) {
        context.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    public static void backwardSlideAnimation(Activity context) {
        context.overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    public static void slideUpFadeBackAnimation(Activity context) {
        context.overridePendingTransition(R.anim.slide_up, R.anim.fade_back);
    }

    public static void slideDownFadeForwardAnimation(Activity context) {
        context.overridePendingTransition(R.anim.fade_forward, R.anim.slide_down);
    }
}
