/*
 * Stand-in for the render engine's projection helpers. The camera sits on the view axis at its
 * distance behind the centre of a unit sphere, turned by Ry(yaw) * Rx(pitch) * Rz(roll), looking
 * along -z with y up, with its vertical fov and aspect. View points are ratios of the view's
 * width and height from its top left corner. Equirectangular pictures map longitude
 * atan2(x, -z) to the width and latitude asin(y) to the height.
 */
package com.melsatra.arvbmg.util;

import android.graphics.Bitmap;

import com.melsatra.graphicpath.render.base.BaseCameraController;
import com.melsatra.graphicpath.render.base.CameraProjectionState;
import com.melsatra.insbase.joml.Quaternionf;
import com.melsatra.insbase.joml.Vector3f;

public class ProjectUtil {

    private static Quaternionf rotation(BaseCameraController camera) {
        return camera.getTransformState().getCameraRotation(new Quaternionf());
    }

    private static Vector3f position(BaseCameraController camera, Quaternionf rotation) {
        Vector3f forward = rotation.transform(new Vector3f(0, 0, -1));
        float distance = camera.getTransform().getDistance();
        return new Vector3f(-forward.x * distance, -forward.y * distance, -forward.z * distance);
    }

    /**
     * The view point showing a sphere position, or null if it is behind the camera.
     */
    public static float[] spherePosToViewPoint(BaseCameraController camera, float[] spherePos) {
        Quaternionf rotation = rotation(camera);
        Vector3f eye = position(camera, rotation);
        Vector3f v = new Quaternionf(rotation.x, rotation.y, rotation.z, rotation.w).invert()
                .transform(new Vector3f(spherePos[0] - eye.x, spherePos[1] - eye.y, spherePos[2] - eye.z));
        if (v.z >= 0) {
            return null;
        }
        CameraProjectionState projection = camera.getProjection();
        float tan = (float) Math.tan(projection.getFov() / 2);
        float x = v.x / -v.z / (tan * projection.getAspect());
        float y = v.y / -v.z / tan;
        return new float[]{(x + 1) / 2, (1 - y) / 2};
    }

    /**
     * The sphere position seen at a view point, or null if the view point shows no sphere.
     */
    public static float[] viewPointToSpherePos(BaseCameraController camera, float[] viewPoint) {
        Quaternionf rotation = rotation(camera);
        Vector3f eye = position(camera, rotation);
        CameraProjectionState projection = camera.getProjection();
        float tan = (float) Math.tan(projection.getFov() / 2);
        Vector3f dir = rotation.transform(new Vector3f((2 * viewPoint[0] - 1) * tan * projection.getAspect(), (1 - 2 * viewPoint[1]) * tan, -1));
        return hitSphere(eye, dir);
    }

    private static float[] hitSphere(Vector3f eye, Vector3f dir) {
        float length = (float) Math.sqrt(dir.x * dir.x + dir.y * dir.y + dir.z * dir.z);
        float dx = dir.x / length, dy = dir.y / length, dz = dir.z / length;
        float b = eye.x * dx + eye.y * dy + eye.z * dz;
        float c = eye.x * eye.x + eye.y * eye.y + eye.z * eye.z - 1;
        float d = b * b - c;
        if (d < 0) {
            return null;
        }
        float t = -b + (float) Math.sqrt(d);
        return new float[]{eye.x + t * dx, eye.y + t * dy, eye.z + t * dz};
    }

    /**
     * The rotation (x, y, z, w) that turns the sphere position at view point from onto the one at
     * view point to, along the shortest arc; pre-multiplied onto the camera's rotation it brings
     * from to where to is.
     */
    public static float[] getViewPointRatotion(BaseCameraController camera, float[] from, float[] to) {
        float[] a = viewPointToSpherePos(camera, to);
        float[] b = viewPointToSpherePos(camera, from);
        if (a == null || b == null) {
            return new float[]{0, 0, 0, 1};
        }
        float cx = a[1] * b[2] - a[2] * b[1], cy = a[2] * b[0] - a[0] * b[2], cz = a[0] * b[1] - a[1] * b[0];
        float dot = a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
        float w = (float) Math.sqrt((a[0] * a[0] + a[1] * a[1] + a[2] * a[2]) * (b[0] * b[0] + b[1] * b[1] + b[2] * b[2])) + dot;
        float n = (float) Math.sqrt(cx * cx + cy * cy + cz * cz + w * w);
        return n == 0 ? new float[]{0, 0, 0, 1} : new float[]{cx / n, cy / n, cz / n, w / n};
    }

    /**
     * Draws what the camera sees of an equirectangular picture into frame (the frame's aspect is
     * set on the camera first). Without a camera, the whole picture is scaled into the frame.
     */
    public static void renderView(Bitmap picture, BaseCameraController camera, Bitmap frame) {
        int w = frame.getWidth(), h = frame.getHeight();
        int pw = picture.getWidth(), ph = picture.getHeight();
        int[] source = new int[pw * ph];
        picture.getPixels(source, 0, pw, 0, 0, pw, ph);
        int[] pixels = new int[w * h];
        Vector3f eye = new Vector3f(), right = null, up = null, forward = null;
        float tan = 0, aspect = w / (float) h;
        if (camera != null) {
            camera.setAspect(aspect);
            Quaternionf rotation = rotation(camera);
            eye = position(camera, rotation);
            right = rotation.transform(new Vector3f(1, 0, 0));
            up = rotation.transform(new Vector3f(0, 1, 0));
            forward = rotation.transform(new Vector3f(0, 0, -1));
            tan = (float) Math.tan(camera.getProjection().getFov() / 2);
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float u = (x + 0.5f) / w, v = (y + 0.5f) / h;
                if (camera != null) {
                    float sx = (2 * u - 1) * tan * aspect, sy = (1 - 2 * v) * tan;
                    float[] p = hitSphere(eye, new Vector3f(forward.x + right.x * sx + up.x * sy,
                            forward.y + right.y * sx + up.y * sy, forward.z + right.z * sx + up.z * sy));
                    if (p == null) {
                        continue;
                    }
                    u = (float) (0.5 + Math.atan2(p[0], -p[2]) / (2 * Math.PI));
                    v = (float) (0.5 - Math.asin(Math.max(-1, Math.min(1, p[1]))) / Math.PI);
                }
                pixels[y * w + x] = source[Math.min(ph - 1, (int) (v * ph)) * pw + Math.min(pw - 1, (int) (u * pw))];
            }
        }
        frame.setPixels(pixels, 0, w, 0, 0, w, h);
    }
}
