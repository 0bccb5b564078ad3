package com.melsatra.testing;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.melsatra.graphicpath.render.source.Asset;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Media files for the SDK's tests, and a wait that runs the main looper.
 */
public class MediaFiles {

    /**
     * A JPEG whose red channel grows from left to right and green from top to bottom.
     */
    public static File jpeg(File file, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                bitmap.setPixel(x, y, 0xff000000 | (x * 255 / width) << 16 | (y * 255 / height) << 8);
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /**
     * Writes a camera's extra info into a file: key, value, key, value...
     */
    public static File extraInfo(File file, String... keyValues) {
        Asset asset = new Asset(file.getPath());
        asset.parse(0);
        asset.appendNewExtraInfo(3);
        for (int i = 0; i < keyValues.length; i += 2) {
            asset.setExtra(keyValues[i], keyValues[i + 1]);
        }
        asset.save();
        return file;
    }

    /**
     * Runs the main looper, its clock moving on 10 ms a turn, until the condition holds, for at most
     * 20 s.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }
}
