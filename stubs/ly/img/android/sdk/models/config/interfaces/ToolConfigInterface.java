/*
 * Stand-in for the img.ly photo editor SDK's ToolConfigInterface (ly.img.android): a tool the
 * editor offers. The stand-in's tools edit the whole image (see PhotoEditorActivity).
 */
package ly.img.android.sdk.models.config.interfaces;

import android.graphics.Bitmap;

public interface ToolConfigInterface {
    /** The tool's name and icon resources. */
    int getNameRes();

    int getIconRes();

    /** One use of the tool on the image. */
    Bitmap apply(Bitmap image);
}
