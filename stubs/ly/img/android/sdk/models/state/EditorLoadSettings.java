/*
 * Stand-in for the img.ly photo editor SDK's EditorLoadSettings (ly.img.android): the image to edit.
 */
package ly.img.android.sdk.models.state;

public class EditorLoadSettings {
    private String imageSourcePath;

    public EditorLoadSettings setImageSourcePath(String path, boolean deleteProtected) {
        this.imageSourcePath = path;
        return this;
    }

    public String getImageSourcePath() {
        return imageSourcePath;
    }
}
