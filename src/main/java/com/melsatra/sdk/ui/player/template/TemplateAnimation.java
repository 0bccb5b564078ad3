package com.melsatra.sdk.ui.player.template;

import java.util.List;

/**
 * A camera path that a picture plays: keyframes in time order, the first at time 0. Between two
 * keyframes the camera moves linearly; the path lasts until the last keyframe.
 */
public class TemplateAnimation {
    private final List<AnimationState> mKeyframes;

    public TemplateAnimation(List<AnimationState> keyframes) {
        mKeyframes = keyframes;
    }

    public long getAnimationTotalTime() {
        return mKeyframes.get(mKeyframes.size() - 1).getTime();
    }

    public AnimationState getAnimationState(long time) {
        AnimationState from = mKeyframes.get(0);
        for (AnimationState to : mKeyframes) {
            if (to.getTime() >= time) {
                if (to.getTime() == from.getTime()) {
                    return to;
                }
                double f = (time - from.getTime()) / (double) (to.getTime() - from.getTime());
                return new AnimationState(time, from.getFov() + (to.getFov() - from.getFov()) * f,
                        from.getZDistance() + (to.getZDistance() - from.getZDistance()) * f,
                        from.getYawDegree() + (to.getYawDegree() - from.getYawDegree()) * f,
                        from.getPitchDegree() + (to.getPitchDegree() - from.getPitchDegree()) * f);
            }
            from = to;
        }
        return from;
    }
}
