/*
 * Stand-in for the img.ly photo editor's activity (ly.img.android). The editor UI is not rebuilt:
 * this is a plain screen with the image, one button per configured tool (each use applies the tool
 * to the whole image), and OK / Cancel. OK writes the edited image as a JPEG to
 * exportDir/exportPrefix + the source's file name and answers RESULT_OK with its path in
 * "RESULT_IMAGE_PATH"; Cancel answers RESULT_CANCELED.
 */
package ly.img.android.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import ly.img.android.sdk.models.config.interfaces.ToolConfigInterface;
import ly.img.android.sdk.models.state.EditorLoadSettings;
import ly.img.android.sdk.models.state.EditorSaveSettings;
import ly.img.android.sdk.models.state.manager.SettingsList;

public class PhotoEditorActivity extends Activity {
    public static final String RESULT_IMAGE_PATH = "RESULT_IMAGE_PATH";
    /** The settings of the editor session being started (a settings list is not parcelable here). */
    static SettingsList pending;
    private SettingsList settings;
    private Bitmap image;
    private ImageView preview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = pending;
        String source = settings == null ? null : settings.getSettingsModel(EditorLoadSettings.class).getImageSourcePath();
        image = source == null ? null : BitmapFactory.decodeFile(source);
        if (image == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        preview = new ImageView(this);
        preview.setImageBitmap(image);
        screen.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout buttons = new LinearLayout(this);
        for (final ToolConfigInterface tool : settings.getConfig().getTools()) {
            Button use = new Button(this);
            use.setText(tool.getNameRes());
            use.setCompoundDrawablesWithIntrinsicBounds(tool.getIconRes(), 0, 0, 0);
            use.setOnClickListener(v -> {
                image = tool.apply(image);
                preview.setImageBitmap(image);
            });
            buttons.addView(use);
        }
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        buttons.addView(cancel);
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> save(new File(source).getName()));
        buttons.addView(ok);
        screen.addView(buttons);
        setContentView(screen);
    }

    private void save(String sourceName) {
        EditorSaveSettings save = settings.getSettingsModel(EditorSaveSettings.class);
        File dir = new File(save.getExportDir());
        dir.mkdirs();
        File out = new File(dir, save.getExportPrefix() + sourceName);
        try (OutputStream os = new FileOutputStream(out)) {
            image.compress(Bitmap.CompressFormat.JPEG, 95, os);
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra(RESULT_IMAGE_PATH, out.getAbsolutePath()));
        finish();
    }
}
