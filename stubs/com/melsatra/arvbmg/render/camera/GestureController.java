/*
 * Stand-in for the render engine's touch controller. It turns touches on the player into the view
 * angle: a drag turns the view (yaw and pitch move by the fov per 1000 px dragged), a fling keeps
 * turning and slows down over half a second, and a pinch zooms the fov. Values stay within the
 * camera controller's constraint. Before each change it calls beforeCalculate.
 */
package com.melsatra.arvbmg.render.camera;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.DecelerateInterpolator;

import com.melsatra.graphicpath.render.base.BaseCameraController;
import com.melsatra.graphicpath.render.base.CameraConstraint;

/**
 * Keeps the view angle as plain fields (pitch, yaw, fov, and a distance that is only stored) that
 * callers read back through getRotate and getFov. onUpdate does nothing while disabled; otherwise
 * it feeds each touch to the scale detector first and then to the gesture detector. A drag changes
 * yaw directly and without limits, while pitch goes through setRotate, so only pitch and fov are
 * held to the constraint, and only once a camera controller is set. A fling runs an animator whose
 * value falls from 1 to 0; each frame it turns by the velocity times that value times the ms since
 * the last frame, and a new touch cancels it.
 */
public class GestureController {

    private static final float PIXELS_PER_FOV = 1000f;

    public interface IGestureControllerCallback {
        void beforeCalculate();
    }

    public interface OnGestureChangeListener {
        boolean onDown(MotionEvent e);

        void onShowPress(MotionEvent e);

        void onActionUp();

        boolean onSingleTapUp(MotionEvent e);

        void onLongPress(MotionEvent e);

        void onZoom();

        void onZoomAnimation();

        void onZoomAnimationEnd();

        boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

        void onFlingAnimation();

        void onFlingAnimationEnd();
    }

    private final IGestureControllerCallback mCallback;
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;
    private OnGestureChangeListener mListener;
    private BaseCameraController mCameraController;
    private ValueAnimator mFling;
    private boolean mEnabled = true;
    private boolean mHorizontalEnabled = true;
    private boolean mVerticalEnabled = true;
    private boolean mZoomEnabled = true;
    private boolean mPivotMode;
    private float mFov = (float) Math.toRadians(90);
    private float mDistance;
    private float mPitch;
    private float mYaw;

    public GestureController(Context context, Handler handler, IGestureControllerCallback callback) {
        mCallback = callback;
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                stopFling();
                if (mListener != null) {
                    mListener.onDown(e);
                }
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {
                if (mListener != null) {
                    mListener.onShowPress(e);
                }
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return mListener != null && mListener.onSingleTapUp(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (mListener != null) {
                    mListener.onLongPress(e);
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                turn(distanceX, distanceY);
                if (mListener != null) {
                    mListener.onScroll(e1, e2, distanceX, distanceY);
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                fling(velocityX, velocityY);
                return true;
            }
        });
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (mZoomEnabled) {
                    beforeCalculate();
                    setFov(mFov / detector.getScaleFactor());
                    if (mListener != null) {
                        mListener.onZoom();
                    }
                }
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if (mListener != null) {
                    mListener.onZoomAnimationEnd();
                }
            }
        });
    }

    public void onUpdate(MotionEvent event) {
        if (!mEnabled) {
            return;
        }
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP && mListener != null) {
            mListener.onActionUp();
        }
    }

    private void beforeCalculate() {
        if (mCallback != null) {
            mCallback.beforeCalculate();
        }
    }

    /**
     * Turns by a drag distance in pixels; dragging right or down looks left or up.
     */
    private void turn(float distanceX, float distanceY) {
        beforeCalculate();
        if (mHorizontalEnabled) {
            mYaw -= distanceX * mFov / PIXELS_PER_FOV;
        }
        if (mVerticalEnabled && !mPivotMode) {
            setRotate(new float[]{mPitch - distanceY * mFov / PIXELS_PER_FOV, mYaw});
        }
    }

    private void fling(float velocityX, float velocityY) {
        stopFling();
        mFling = ValueAnimator.ofFloat(1f, 0f).setDuration(500);
        mFling.setInterpolator(new DecelerateInterpolator());
        long[] last = {0};
        mFling.addUpdateListener(animation -> {
            long time = animation.getCurrentPlayTime();
            float factor = (float) animation.getAnimatedValue();
            turn(-velocityX * factor * (time - last[0]) / 1000f, -velocityY * factor * (time - last[0]) / 1000f);
            last[0] = time;
            if (mListener != null) {
                mListener.onFlingAnimation();
            }
        });
        mFling.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                if (mListener != null) {
                    mListener.onFlingAnimationEnd();
                }
            }
        });
        mFling.start();
    }

    private void stopFling() {
        if (mFling != null) {
            mFling.cancel();
            mFling = null;
        }
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void setHorizontalEnabled(boolean enabled) {
        mHorizontalEnabled = enabled;
    }

    public void setVerticalEnabled(boolean enabled) {
        mVerticalEnabled = enabled;
    }

    public void setZoomEnabled(boolean enabled) {
        mZoomEnabled = enabled;
    }

    /**
     * In pivot mode a drag turns the view around the vertical axis only.
     */
    public void setPivotMode(boolean pivotMode) {
        mPivotMode = pivotMode;
    }

    public void setOnGestureChangeListener(OnGestureChangeListener listener) {
        mListener = listener;
    }

    public void setCameraController(BaseCameraController cameraController) {
        mCameraController = cameraController;
    }

    private CameraConstraint getConstraint() {
        return mCameraController != null ? mCameraController.getConstraint() : null;
    }

    public float getFov() {
        return mFov;
    }

    public void setFov(float fov) {
        CameraConstraint constraint = getConstraint();
        mFov = constraint == null ? fov : Math.max(constraint.getMinFov(), Math.min(constraint.getMaxFov(), fov));
    }

    public float getDistance() {
        return mDistance;
    }

    public void setDistance(float distance) {
        mDistance = distance;
    }

    /**
     * {pitch, yaw} in radians.
     */
    public float[] getRotate() {
        return new float[]{mPitch, mYaw};
    }

    public void setRotate(float[] rotate) {
        CameraConstraint constraint = getConstraint();
        mPitch = constraint == null ? rotate[0] : Math.max(constraint.getMinPitch(), Math.min(constraint.getMaxPitch(), rotate[0]));
        mYaw = rotate[1];
    }

    public void destroy() {
        stopFling();
        mListener = null;
        mCameraController = null;
    }
}
