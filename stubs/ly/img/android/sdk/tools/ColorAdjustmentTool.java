/*
 * Stand-in for the img.ly photo editor SDK's ColorAdjustmentTool (ly.img.android): each use
 * brightens the image by a tenth of the range.
 */
package ly.img.android.sdk.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import ly.img.android.sdk.models.config.interfaces.ToolConfigInterface;

public class ColorAdjustmentTool implements ToolConfigInterface {
    private final int nameRes;
    private final int iconRes;

    public ColorAdjustmentTool(int nameRes, int iconRes) {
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

    /**
     * Applies a fixed brightening with no user input, whereas the SDK's adjustment tool opens
     * interactive controls.
     */
    @Override
    public Bitmap apply(Bitmap image) {
        Bitmap out = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        float b = 25.5f;
        paint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[]{
                1, 0, 0, 0, b,
                0, 1, 0, 0, b,
                0, 0, 1, 0, b,
                0, 0, 0, 1, 0})));
        new Canvas(out).drawBitmap(image, 0, 0, paint);
        return out;
    }
}
