package com.mineTro.vrcameraphone.theta.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.mineTro.vrcameraphone.utils.Log;

import java.io.IOException;

/**
 * Shows a camera's live preview: draws each frame of an MJpegInputStream, scaled to the view.
 * Playback runs between play() and stopPlay() once a source is set; when the stream breaks
 * while playing, the TryAgain listener is told on the main thread.
 */
public class MJpegView extends SurfaceView implements SurfaceHolder.Callback {

    public interface TryAgain {
        void onTryAgainEvent();
    }

    private MJpegInputStream source;
    private TryAgain tryAgain;
    /** The thread that reads source; it alone closes that stream (okio streams are single-threaded). */
    private volatile Thread playThread;
    private volatile boolean playing;

    public MJpegView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public MJpegView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setTryAgainListener(TryAgain tryAgain) {
        this.tryAgain = tryAgain;
    }

    public synchronized void setSource(MJpegInputStream source) {
        release();
        this.source = source;
        startThread();
    }

    public synchronized void play() {
        playing = true;
        startThread();
    }

    public synchronized void stopPlay() {
        playing = false;
        release();
        source = null;
    }

    private void startThread() {
        if (!playing || source == null || playThread != null) {
            return;
        }
        final MJpegInputStream stream = source;
        Thread thread = new Thread(() -> {
            try {
                Bitmap frame;
                while (playThread == Thread.currentThread() && (frame = stream.readMJpegFrame()) != null) {
                    draw(frame);
                }
            } catch (IOException e) {
                Log.d("live view stream: %s", e.toString());
            } finally {
                close(stream);
            }
            if (playThread == Thread.currentThread() && tryAgain != null) {
                post(() -> tryAgain.onTryAgainEvent());
            }
        }, "MJpegView");
        playThread = thread;
        thread.start();
    }

    /** Ends the reading thread after its current frame (it then closes its stream), or closes an unread source. */
    private void release() {
        if (playThread != null) {
            playThread = null;
        } else if (source != null) {
            close(source);
        }
    }

    private static void close(MJpegInputStream stream) {
        try {
            stream.close();
        } catch (IOException | RuntimeException e) {
            Log.d("close live view: %s", e.toString());
        }
    }

    private void draw(Bitmap frame) {
        SurfaceHolder holder = getHolder();
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) {
            return;
        }
        try {
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(frame, null, new Rect(0, 0, getWidth(), getHeight()), null);
        } finally {
            holder.unlockCanvasAndPost(canvas);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopPlay();
    }
}
