package com.melsatra.sdk.ui.player.image;

import com.melsatra.graphicpath.render.engine.Transform;
import com.melsatra.sdk.model.IWork;
import com.melsatra.sdk.ui.player.SimpleMediaParams;
import com.melsatra.sdk.ui.player.template.TemplateAnimation;

/**
 * A picture's params read from its work; a play starts at the view mode's default view.
 */
public class SimpleImageParams extends SimpleMediaParams implements IImageParams {

    private TemplateAnimation mTemplateAnimation;

    public SimpleImageParams(IWork work) {
        super(work);
    }

    @Override
    public Transform getTransform() {
        return null;
    }

    @Override
    public void setTemplateAnimation(TemplateAnimation animation) {
        mTemplateAnimation = animation;
    }

    @Override
    public TemplateAnimation getTemplateAnimation() {
        return mTemplateAnimation;
    }
}
