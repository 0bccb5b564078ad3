/*
 * Build returns a renderer whose three callbacks run in GLSurfaceView's order. onSurfaceCreated
 * compiles and links the two shaders and looks up their inputs. onSurfaceChanged sets the viewport
 * and the scale that keeps the square at diameterPx. onDrawFrame clears to transparent and draws
 * the square with an angle taken from uptime. release flips a volatile flag that onDrawFrame reads
 * on the GL thread.
 */
package com.mineTro.vrcameraphone.helpers;

import android.content.res.Resources;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Builds the renderer of the shoot screen's waiting animation: a yin-yang turning once every two
 * seconds, drawn with OpenGL ES 2 by a fragment shader over a square in the middle of the view, on a
 * transparent background. Its diameter is 160 dp.
 */
public class GLSurfaceViewRendererBuilder {
    /**
     * Each corner of the square is passed through as uv, in the range -1 to 1, and shrunk by scale
     * into clip space.
     */
    private static final String VERTEX = "attribute vec2 p; varying vec2 uv; uniform vec2 scale;"
            + "void main() { uv = p; gl_Position = vec4(p * scale, 0.0, 1.0); }";
    /**
     * uv is rotated by angle and pixels outside the unit circle are discarded. The right half is
     * white, a half-radius disc at the top is white and one at the bottom black, and two
     * 0.15-radius dots inside those discs take the opposite colour.
     */
    private static final String FRAGMENT = "precision mediump float; varying vec2 uv; uniform float angle;"
            + "void main() { float c = cos(angle), s = sin(angle);"
            + " vec2 q = vec2(c * uv.x - s * uv.y, s * uv.x + c * uv.y);"
            + " if (length(q) > 1.0) discard;"
            + " float up = length(q - vec2(0.0, 0.5)), down = length(q + vec2(0.0, 0.5));"
            + " bool white = q.x > 0.0; if (up < 0.5) white = true; if (down < 0.5) white = false;"
            + " if (up < 0.15) white = false; if (down < 0.15) white = true;"
            + " gl_FragColor = white ? vec4(1.0) : vec4(0.0, 0.0, 0.0, 1.0); }";

    private final float diameterPx;
    /**
     * Volatile because release is called from another thread than the GL thread that reads it.
     */
    private volatile boolean released;

    public GLSurfaceViewRendererBuilder(Resources resources) {
        // At density 2.0 this is 320 pixels.
        diameterPx = 160 * resources.getDisplayMetrics().density;
    }

    public GLSurfaceView.Renderer Build() {
        return new GLSurfaceView.Renderer() {
            private int program, angleLocation, scaleLocation, pLocation;
            private final float[] scale = new float[2];
            // Eight floats of 4 bytes each, in the native byte order; the four corners are ordered
            // for a triangle strip covering the square.
            private final FloatBuffer square = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder())
                    .asFloatBuffer().put(new float[]{-1, -1, 1, -1, -1, 1, 1, 1});

            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                program = GLES20.glCreateProgram();
                GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX));
                GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT));
                GLES20.glLinkProgram(program);
                angleLocation = GLES20.glGetUniformLocation(program, "angle");
                scaleLocation = GLES20.glGetUniformLocation(program, "scale");
                pLocation = GLES20.glGetAttribLocation(program, "p");
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                GLES20.glViewport(0, 0, width, height);
                // Clip space is 2 units wide, as is the square, so diameter over width gives the
                // fraction of the view it covers: 320 px in a 1080 px view gives about 0.296. The
                // cap of 1 keeps it within a smaller view.
                scale[0] = Math.min(1, diameterPx / width);
                scale[1] = Math.min(1, diameterPx / height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                // The clear happens before the released check, so after release every frame is
                // left fully transparent.
                GLES20.glClearColor(0, 0, 0, 0);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                if (released) return;
                GLES20.glUseProgram(program);
                // Uptime modulo 2000 ms scaled by π/1000 gives 0 to 2π every two seconds: 500 ms
                // gives π/2.
                GLES20.glUniform1f(angleLocation,
                        (float) (SystemClock.uptimeMillis() % 2000 * Math.PI / 1000));
                GLES20.glUniform2f(scaleLocation, scale[0], scale[1]);
                // put left the buffer's position at its end, so it is rewound before GL reads the
                // vertices.
                square.position(0);
                GLES20.glVertexAttribPointer(pLocation, 2, GLES20.GL_FLOAT, false, 0, square);
                GLES20.glEnableVertexAttribArray(pLocation);
                // Four vertices in a strip make the two triangles of the square.
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            }
        };
    }

    /** Stops drawing: the view shows only its transparent background from then on. */
    public void release() {
        released = true;
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
