/*
 * Moves the gesture camera from its current distance, field of view and pitch to a sphere view
 * mode's values over one second, slowing down as it ends. Only one animation runs at a time: a new
 * request cancels the running one and starts from wherever the camera has reached. The animator
 * field holds the running animation and is cleared when it ends.
 */
package com.melsatra.sdk.ui.player.delegate;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.animation.DecelerateInterpolator;

import com.melsatra.arvbmg.render.camera.GestureController;
import com.melsatra.graphicpath.render.base.SphereViewMode;

public class ViewModeAnimationDelegate {

    private GestureController mGestureController;

    /**
     * The running animation, or null when idle. Cleared by the end listener.
     */
    private ValueAnimator mValueAnimator;

    public ViewModeAnimationDelegate(GestureController gestureController) {
        mGestureController = gestureController;
    }

    public void setSphereViewModeWithAnimation(SphereViewMode sphereViewMode) {
        // Modes without a switching animation return here and leave the camera unchanged.
        if (!sphereViewMode.isWithSwitchingAnimation()) {
            return;
        }

        if (mValueAnimator != null) {
            // Cancelling leaves the camera at its intermediate values, so the starting values read
            // below continue smoothly from there.
            mValueAnimator.cancel();
            mValueAnimator = null;
        }

        float fromDis = mGestureController.getDistance();
        float fromFov = mGestureController.getFov();
        float fromRotX = mGestureController.getRotate()[0];
        // Yaw is captured once and kept fixed for the whole animation. Only pitch moves.
        float fromRotY = mGestureController.getRotate()[1];

        float toDis = sphereViewMode.getDistance();
        float toFov = sphereViewMode.getFov();
        float toRotX = sphereViewMode.getPitchAngle();

        mValueAnimator = ValueAnimator.ofFloat(0f, 1f).setDuration(1000);
        mValueAnimator.setInterpolator(new DecelerateInterpolator());
        mValueAnimator.addUpdateListener(animation -> {
            // The fraction runs from 0 to 1 after deceleration. For example, at 0.5 a field of
            // view going from 90 to 120 is set to 105.
            float fraction = (float) animation.getAnimatedValue();

            mGestureController.setFov(fromFov + (toFov - fromFov) * fraction);

            mGestureController.setDistance(fromDis + (toDis - fromDis) * fraction);

            // A new array is set on each frame, with pitch interpolated and yaw held at its
            // starting value.
            mGestureController.setRotate(new float[]{
                    fromRotX + (toRotX - fromRotX) * fraction,
                    fromRotY
            });
        });
        mValueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Clearing the field on end means the next call has nothing to cancel.
                mValueAnimator = null;
            }
        });
        mValueAnimator.start();
    }

}
