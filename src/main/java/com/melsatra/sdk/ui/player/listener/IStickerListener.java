package com.melsatra.sdk.ui.player.listener;

/**
 * Sticker events of a picture player; the player raises none.
 */
public interface IStickerListener {
}
