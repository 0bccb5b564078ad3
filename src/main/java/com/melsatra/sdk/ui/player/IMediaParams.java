package com.melsatra.sdk.ui.player;

/**
 * Common type of the params of a picture (IImageParams) and of a video (IVideoParams).
 */
public interface IMediaParams {
}
