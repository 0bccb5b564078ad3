package com.melsatra.sdk.export.task.toimage;

import com.melsatra.sdk.export.IExportImageParams;
import com.melsatra.sdk.export.IExportListener;
import com.melsatra.sdk.ui.player.image.IImageParams;

/**
 * Exports a picture from a picture: the picture task over the file the picture plays (its HDR or
 * seamless result when set).
 */
public class ImageToImageTask extends ThumbToImageTask {

    public ImageToImageTask(int eventId, IImageParams imageParams, IExportImageParams exportImageParams, IExportListener listener) {
        super(eventId, imageParams.getUrlsForPlay()[0], imageParams, exportImageParams, listener);
    }
}
