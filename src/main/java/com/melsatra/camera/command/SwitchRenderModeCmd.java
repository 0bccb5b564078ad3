/*
 * Switches the image pipeline to a new render mode and output surfaces by reopening it. The
 * pipeline is closed, given the two surfaces, and opened again with the render way derived from
 * the mode, and the result is always null.
 */
package com.melsatra.camera.command;

import com.melsatra.arcompose.ImagePipeline;
import com.melsatra.arcompose.RenderWay;
import com.melsatra.onecamera.OneDriver;
import com.melsatra.onecamera.render.RenderMethod;
import com.melsatra.onecamera.render.RenderMode;

public class SwitchRenderModeCmd implements InstaCmdExe {
    private Object firstSurface;
    private Object secondSurface;
    private ImagePipeline mImagePipeline;
    private RenderMode renderMode;
    
    public SwitchRenderModeCmd(ImagePipeline imagePipeline, Object firstSurface, Object secondSurface, RenderMode renderMode) {
        mImagePipeline = imagePipeline;
        this.renderMode = renderMode;
        this.firstSurface = firstSurface;
        this.secondSurface = secondSurface;
    }
    
    @Override
    public Object exeCmd(OneDriver driver) {
        // With no pipeline there is nothing to reopen, so the command does nothing.
        if (mImagePipeline == null) {
            return null;
        }
        // Closing comes first so the surfaces and render way are applied on a fresh open.
        mImagePipeline.close();
        mImagePipeline.setSurface(firstSurface, secondSurface);
        mImagePipeline.open(null, renderMode2RenderWay(renderMode));
        return null;
    }
    
    private RenderWay renderMode2RenderWay(RenderMode renderMode) {
        // Same mapping as the recording command, so DirectDecoding ignores the render method.
        return renderMode.type == RenderMode.Type.DirectDecoding ? RenderWay.DirectDecoding
                : renderMode.renderMethod == RenderMethod.PlanarKeep ? RenderWay.PlanarKeep : RenderWay.DualFishEyeStitchingPlanar;
    }
}
