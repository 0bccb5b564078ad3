/*
 * Stand-in for the img.ly photo editor SDK's PermissionRequest (ly.img.android). The stand-in editor
 * asks for no permission, so no result ever reaches a Response.
 */
package ly.img.android.ui.utilities;

public class PermissionRequest {
    public interface Response {
        void permissionGranted();

        void permissionDenied();
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
