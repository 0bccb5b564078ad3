/*
 * Stand-in for the img.ly photo editor SDK's PhotoEditorBuilder (ly.img.android): starts the
 * stand-in editor (PhotoEditorActivity) on a settings list.
 */
package ly.img.android.ui.activities;

import android.app.Activity;
import android.content.Intent;

import ly.img.android.sdk.models.state.manager.SettingsList;

public class PhotoEditorBuilder {
    private final Activity activity;
    private SettingsList settingsList = new SettingsList();

    public PhotoEditorBuilder(Activity activity) {
        this.activity = activity;
    }

    public PhotoEditorBuilder setSettingsList(SettingsList settingsList) {
        this.settingsList = settingsList;
        return this;
    }

    public void startActivityForResult(Activity from, int requestCode) {
        PhotoEditorActivity.pending = settingsList;
        from.startActivityForResult(new Intent(activity, PhotoEditorActivity.class), requestCode);
    }
}
