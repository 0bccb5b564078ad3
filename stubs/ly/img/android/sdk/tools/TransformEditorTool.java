/*
 * Stand-in for the img.ly photo editor SDK's TransformEditorTool (ly.img.android): each use turns
 * the image a quarter turn clockwise.
 */
package ly.img.android.sdk.tools;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import ly.img.android.sdk.models.config.interfaces.ToolConfigInterface;

public class TransformEditorTool implements ToolConfigInterface {
    private final int nameRes;
    private final int iconRes;

    public TransformEditorTool(int nameRes, int iconRes) {
        this.nameRes = nameRes;
        this.iconRes = iconRes;
    }

    @Override
    public int getNameRes() {
        return nameRes;
    }

    @Override
    public int getIconRes() {
        return iconRes;
    }

    @Override
    public Bitmap apply(Bitmap image) {
        Matrix quarterTurn = new Matrix();
        quarterTurn.postRotate(90);
        return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), quarterTurn, true);
    }
}
