/*
 * Gathers gallery rows from three sources. loadAll concatenates the .temp rows, then the .history
 * rows, then the media-store rows, and each source is sorted newest first only within itself.
 * Folder rows are dated by the file's last-modified time, while media-store rows are dated by the
 * store's DATE_MODIFIED column. Globals.ROOT_FOLDER must be set before any load, and the context
 * is used only for the media-store query.
 */
package com.mineTro.vrcameraphone.helpers;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.mineTro.vrcameraphone.Globals;
import com.mineTro.vrcameraphone.theta.view.ImageRow;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Lists the phone's panoramas for the galleries: the app's own shots waiting for upload
 * (ROOT_FOLDER/.temp), those uploaded before (ROOT_FOLDER/.history), and the other full-sphere
 * (2:1) photos in the phone's media store. Rows are newest first; a row's file id is its file
 * name without the extension, its capture date "yyyy/MM/dd HH:mm:ss" of the file's time.
 */
public class ImageLoadLogic {
    private final Context context;

    public ImageLoadLogic(Context context) {
        this.context = context;
    }

    public List<ImageRow> loadTemp() {
        return loadFolder("/.temp/");
    }

    public List<ImageRow> loadHistoryAndExtra() {
        List<ImageRow> rows = loadFolder("/.history/");
        rows.addAll(loadExtra());
        return rows;
    }

    public List<ImageRow> loadAll() {
        List<ImageRow> rows = loadTemp();
        rows.addAll(loadHistoryAndExtra());
        return rows;
    }

    private List<ImageRow> loadFolder(String folder) {
        List<File> files = new ArrayList<>();
        // listFiles gives null when the folder is missing or unreadable, so that source then
        // yields no rows.
        File[] listed = new File(Globals.ROOT_FOLDER + folder).listFiles();
        if (listed != null) {
            for (File file : listed) {
                // Locale.US keeps lower-casing independent of the phone's language, so ".JPG" also
                // matches.
                if (file.isFile() && file.getName().toLowerCase(Locale.US).endsWith(".jpg")) {
                    files.add(file);
                }
            }
        }
        // b is compared before a, so the order is descending: files modified at 200 and 100 come
        // out as 200, then 100.
        Collections.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        List<ImageRow> rows = new ArrayList<>();
        for (File file : files) {
            rows.add(row(file, file.lastModified()));
        }
        return rows;
    }

    /** The media store's 2:1 photos outside the app's folder. */
    private List<ImageRow> loadExtra() {
        List<ImageRow> rows = new ArrayList<>();
        String[] columns = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_MODIFIED};
        // Only an exact 2:1 ratio passes: 6080x3040 matches, but 6000x3040 does not.
        String selection = MediaStore.Images.Media.WIDTH + " = 2 * " + MediaStore.Images.Media.HEIGHT;
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                columns, selection, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                File file = new File(cursor.getString(0));
                // Paths under ROOT_FOLDER are skipped because loadFolder already lists them;
                // entries whose file no longer exists are dropped too.
                if (file.isFile() && !file.getPath().startsWith(Globals.ROOT_FOLDER)) {
                    // DATE_MODIFIED is in seconds, and Date needs milliseconds.
                    rows.add(row(file, cursor.getLong(1) * 1000));
                }
            }
        } catch (SecurityException e) {
            com.mineTro.vrcameraphone.utils.Log.e(e, "no permission to read the phone's photos");
        }
        return rows;
    }

    private static ImageRow row(File file, long time) {
        ImageRow row = new ImageRow();
        String name = file.getName();
        // For example, "pano_01.jpg" gets the id "pano_01".
        row.setFileId(name.substring(0, name.lastIndexOf('.')));
        row.setFileName(name);
        row.setFileSize(file.length());
        row.setFullFilePath(file.getAbsolutePath());
        // The date is formatted in the phone's default time zone.
        row.setCaptureDate(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date(time)));
        row.setIsPhoto(true);
        return row;
    }
}
