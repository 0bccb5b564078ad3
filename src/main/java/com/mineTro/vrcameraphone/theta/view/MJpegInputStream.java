package com.mineTro.vrcameraphone.theta.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a camera's live preview, a stream of JPEG frames (multipart MJPEG), one frame at a time.
 * A frame runs from the JPEG start marker (FF D8) to the end marker (FF D9); the part headers
 * between frames are skipped.
 */
public class MJpegInputStream extends DataInputStream {

    public MJpegInputStream(InputStream in) {
        super(new BufferedInputStream(in, 64 * 1024));
    }

    /** The next frame, or null when the stream has ended. */
    public Bitmap readMJpegFrame() throws IOException {
        int previous = 0;
        int b;
        while ((b = read()) != -1 && !(previous == 0xFF && b == 0xD8)) {
            previous = b;
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream(64 * 1024);
        frame.write(0xFF);
        frame.write(0xD8);
        previous = 0;
        while (b != -1 && (b = read()) != -1) {
            frame.write(b);
            if (previous == 0xFF && b == 0xD9) {
                byte[] data = frame.toByteArray();
                return BitmapFactory.decodeByteArray(data, 0, data.length);
            }
            previous = b;
        }
        return null;
    }
}
