/*
 * Talks to a 360° camera over HTTP through HttpConnector at the address chosen by the constructor,
 * and runs each network job on its own AsyncTask: live preview into an MJpegView, shooting with
 * optional HDR and location, sending GPS, fetching the newest file or a thumbnail, and deleting
 * files. The shared fields httpConnector, showLiveViewTask and shootTask are built by init() and
 * set to null by stopLive(). live(), the non-HDR shoot() and ShootTask rebuild them when they are
 * missing, because an AsyncTask instance can run only once. When the MJpegView asks to try again,
 * live view is stopped and restarted on the handler one second later. Results reach callers
 * through the listener interfaces declared here.
 */
package com.mineTro.vrcameraphone.helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.mineTro.vrcameraphone.Globals;
import com.mineTro.vrcameraphone.theta.network.HttpConnector;
import com.mineTro.vrcameraphone.theta.network.HttpEventListener;
import com.mineTro.vrcameraphone.theta.network.ImageInfo;
import com.mineTro.vrcameraphone.theta.view.ImageRow;
import com.mineTro.vrcameraphone.theta.view.MJpegInputStream;
import com.mineTro.vrcameraphone.theta.view.MJpegView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ThetaHelper {
    Context context;
    MJpegView mJpegView;
    HttpConnector httpConnector = null;
    ShowLiveViewTask showLiveViewTask = null;
    ShootTask shootTask = null;
    SetGPS setGPS = null;

    String ip = Globals.THETA_ADDRESS;

    public ThetaHelper(Context context) {
        this.context = context;
        ip = Globals.THETA_ADDRESS;
        // init() must run after ip is set, because it builds the HttpConnector from ip.
        init();
    }

    /**
     * Connects to the camera at Globals.INSTA_ADDRESS.
     */
    public ThetaHelper(Context context, boolean isUsb) {
        this.context = context;
        ip = Globals.INSTA_ADDRESS;
        init();
    }


    /**
     * Builds a new live task, a non-HDR shoot task and a connector. live() calls it again after
     * stopLive() has cleared them, since a finished or cancelled AsyncTask cannot be executed a
     * second time.
     */
    void init() {
        showLiveViewTask = new ShowLiveViewTask();
        shootTask = new ShootTask(false);
        httpConnector = new HttpConnector(ip);
    }

    /**
     * Reports whether the current Wi-Fi is a THETA network; if so, sends the location to the camera.
     */
    public void ping(Location loc,PingResultListener resultListener) {
        // Any SSID that contains "THETA" counts as online. The listener is called synchronously,
        // before the GPS task starts, and when offline no location is sent.
        if (Utils.getWifiSsid(context).indexOf("THETA") == -1) {
            resultListener.onResult(false);
        } else {
            resultListener.onResult(true);
            // A new SetGPS is created for each ping because an AsyncTask instance executes only
            // once.
            setGPS = new SetGPS(loc);
            setGPS.execute();
        }
    }

    public void setMJpegView(MJpegView mJpegView) {
        this.mJpegView = mJpegView;
        // The current live task also gets the view, because its onPostExecute attaches the stream
        // to its own copy of the view.
        this.showLiveViewTask.setMJpegView(mJpegView);
    }

    /**
     * 開啟livew
     *
     * @param mJpegView
     */
    public void live(MJpegView mJpegView) {
        // The try-again listener is registered on every call, so the view can start the
        // stop-and-restart cycle through tryAgain.
        mJpegView.setTryAgainListener(tryAgain);
        this.mJpegView = mJpegView;
        // After stopLive() the task is null, and init() rebuilds both the task and the connector
        // before use.
        if (showLiveViewTask == null) {
            init();
        }
        showLiveViewTask.setMJpegView(mJpegView);
        // Only a PENDING task is executed. A running or finished task makes this call return
        // without doing anything, because calling execute on it would throw IllegalStateException.
        if (showLiveViewTask.getStatus() != null && showLiveViewTask.getStatus() != AsyncTask.Status.PENDING) {
            return;
        }
        // The ip argument is not read by doInBackground, which uses the shared httpConnector
        // instead.
        showLiveViewTask.execute(ip);
    }

    public void shoot(boolean activeHdr, Location loc, ShootResultListener shootResultListener) {
        // The HDR variant builds a new task with the given flag on every call, replacing any
        // earlier one.
        shootTask = new ShootTask(activeHdr);
        if (shootTask.getStatus() != null && shootTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }
        shootTask.setShootResultListener(loc,shootResultListener);
        try {
            // An IllegalStateException from execute is only logged, and the caller's listener is
            // then never called.
            shootTask.execute();
        } catch (IllegalStateException e) {
            Log.e("IllegalStateException", e.toString());
        }
    }

    /**
     * Reuses the current task and creates a non-HDR one when stopLive() has cleared it or it has finished.
     */
    public void shoot(Location loc, ShootResultListener shootResultListener) {

        if (shootTask == null || shootTask.getStatus() == AsyncTask.Status.FINISHED) {
            shootTask = new ShootTask(false);
        }

        // A shot already in progress makes this call return silently, without calling the
        // listener.
        if (shootTask.getStatus() != null && shootTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }
        shootTask.setShootResultListener(loc,shootResultListener);
        shootTask.execute();
    }

    /**
     * 開啟Livew
     */
    Handler handler = new Handler();
    /**
     * Posted by tryAgain. It puts the view back on top in Z order, restarts live view (init()
     * rebuilds the tasks that stopLive cleared) and then calls play.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            mJpegView.setZOrderOnTop(true);
            mJpegView.setZOrderMediaOverlay(true);
            live(mJpegView);
            mJpegView.play();
        }
    };

    MJpegView.TryAgain tryAgain = new MJpegView.TryAgain() {
        @Override
        public void onTryAgainEvent() {
            // Stopping first cancels the old stream and any pending shot. removeCallbacks keeps at
            // most one restart queued when several try-again events arrive within the one-second
            // delay.
            stopLive();
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, 1000);
        }
    };

    /**
     * 關閉live
     */
    public void stopLive() {
        if (showLiveViewTask != null) {
            // cancel(true) interrupts the background thread. A stream that arrives after
            // cancellation is closed in ShowLiveViewTask.onCancelled.
            showLiveViewTask.cancel(true);
            showLiveViewTask = null;
        }

        if (shootTask != null) {
            shootTask.cancel(true);
            // A shot in progress is cancelled too, so stopping live view also aborts a capture.
            shootTask = null;
        }
        // ShootTask recreates the connector on demand, and live() recreates it through init().
        httpConnector = null;
    }

    public interface PingResultListener {
        void onResult(boolean isOnline);
    }

    public interface ShootResultListener {
        void onResult(boolean isSuccess, String msg);
    }

    public static interface LoadThumbnailListener {
        abstract public void onResult(byte[] data);
    }

    public static interface DeleteListener {
        abstract public void onResult(boolean isSuccess);
    }

    public static interface LoadInstaRawListener {
        abstract public void onResult(File file);
    }

    public void loadRawForInsta(LoadInstaRawListener listener) {
        // Each call creates and runs a new task. The listener receives the file, or null.
        new LoadInstaTask(listener).execute();
    }

    public void loadPhoto(LoadThumbnailListener listener) {
        // Each call creates and runs a new task. The listener receives JPEG thumbnail bytes, or
        // null.
        new LoadObjectListTask(listener).execute();
    }

    public class SetGPS extends AsyncTask<String, String, Void> {

        Location location;
        public SetGPS(Location location) {
            this.location = location;
        }

        @Override
        protected Void doInBackground(String... params) {
            // Uses its own connector, independent of the shared one that stopLive clears.
            HttpConnector httpConnector = new HttpConnector(ip);
            httpConnector.setGPS(location);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }

        @Override
        protected void onProgressUpdate(String... values) {
        }
    }

    private class ShootTask extends AsyncTask<Void, Void, HttpConnector.ShootResult> {

        boolean hdr = false;
        ShootResultListener shootResultListener;
        Location location;

        public ShootTask(boolean hdr) {
            this.hdr = hdr;
        }

        public void setHdr(boolean hdr) {
            this.hdr = hdr;
        }

        public void setShootResultListener(Location location, ShootResultListener shootResultListener) {
            this.shootResultListener = shootResultListener;
            this.location = location;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected HttpConnector.ShootResult doInBackground(Void... params) {
            // The caller's callback is wrapped. The shot's outcome reaches the caller only through
            // this listener's onCompleted or onError, not through onPostExecute.
            HttpEventListener listener = new CaptureListener(shootResultListener);
            // Recreates the shared connector when stopLive() has cleared it, so a shot taken after
            // stopping live view still has a connection.
            if (httpConnector == null) {
                httpConnector = new HttpConnector(ip);
            }
            return httpConnector.takePicture(hdr,location, listener);
        }

        @Override
        protected void onPostExecute(HttpConnector.ShootResult shootResult) {
            // Only logs the returned status. The caller's listener is not called here.
            if (shootResult == HttpConnector.ShootResult.FAIL_CAMERA_DISCONNECTED) {
                com.mineTro.vrcameraphone.utils.Log.d("====Insta==== FAIL_CAMERA_DISCONNECTED");
            } else if (shootResult == HttpConnector.ShootResult.FAIL_STORE_FULL) {
                com.mineTro.vrcameraphone.utils.Log.d("====Insta==== FAIL_STORE_FULL");
            } else if (shootResult == HttpConnector.ShootResult.FAIL_DEVICE_BUSY) {
                com.mineTro.vrcameraphone.utils.Log.d("====Insta==== FAIL_DEVICE_BUSY");
            } else if (shootResult == HttpConnector.ShootResult.SUCCESS) {
                com.mineTro.vrcameraphone.utils.Log.d("====Insta==== SUCCESS");
            }
        }

        private class CaptureListener implements HttpEventListener {
            ShootResultListener shootResultListener;

            public CaptureListener(ShootResultListener shootResultListener) {
                this.shootResultListener = shootResultListener;
            }

            @Override
            public void onCompleted() {
                // On success the message is an empty string.
                shootResultListener.onResult(true, "");


            }

            @Override
            public void onError(String errorMessage) {
                com.mineTro.vrcameraphone.utils.Log.e("====Insta==== errorMessage = " + errorMessage);
               shootResultListener.onResult(false, errorMessage);

            }

            @Override
            public void onCheckStatus(boolean newStatus) {
            }

            @Override
            public void onObjectChanged(String latestObjecId) {
            }

        }

    }

    private class ShowLiveViewTask extends AsyncTask<String, String, MJpegInputStream> {

        MJpegView mJpegView;

        @Override
        protected void onProgressUpdate(String... values) {
            for (String value : values) {
                Log.d("====Theta====", value);
            }
        }

        public void setMJpegView(MJpegView mJpegView) {
            this.mJpegView = mJpegView;
        }

        @Override
        protected MJpegInputStream doInBackground(String... params) {

            MJpegInputStream mJpegInputStream = null;

            // Up to 20 attempts with 500 ms pauses, so roughly 10 seconds pass before giving up.
            // The first stream that opens ends the loop.
            for (int i = 0; i < 20; i++) {
                try {
                    Log.d("====Theta====", "start Live view");
                    InputStream is = httpConnector.getLivePreview();
                    mJpegInputStream = new MJpegInputStream(is);
                    break;
                } catch (IOException e) {
                    Log.e("====Theta==== IOException", e.toString());
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                } catch (final JSONException e) {
                    Log.e("====Theta==== JSONException", e.toString());
                    // The toast is shown only after the last attempt (i == 19). It is posted to
                    // the UI thread because doInBackground runs off the main thread, and the cast
                    // requires context to be an Activity.
                    if (i == 19) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }

            // Null means every attempt failed. onPostExecute then only logs the failure.
            return mJpegInputStream;
        }

        @Override
        protected void onPostExecute(MJpegInputStream mJpegInputStream) {
            if (mJpegInputStream != null) {
                mJpegView.setSource(mJpegInputStream);
            } else {
                Log.d("====Theta====", "failed to start live view");
            }
        }

        @Override
        protected void onCancelled(MJpegInputStream mJpegInputStream) {
            // Closes a stream that opened after cancellation, so its connection is not left open.
            if (mJpegInputStream != null) {
                try {
                    mJpegInputStream.close();
                } catch (IOException e) {
                    Log.e("====Theta==== IOException", e.toString());
                }
            }
        }
    }

    public class LoadInstaTask extends AsyncTask<Void, String, File> {
        LoadInstaRawListener loadInstaRawListener;

        public LoadInstaTask(LoadInstaRawListener loadInstaRawListener) {
            this.loadInstaRawListener = loadInstaRawListener;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected File doInBackground(Void... params) {
            try {
                HttpConnector httpConnector = new HttpConnector(ip);
                ArrayList<ImageInfo> infoList = httpConnector.getList();

                // An empty file list yields null for the listener.
                if (infoList.size() > 0) {
                    ImageInfo oneImgInfo = getInstaNewestPano(infoList);
                    File previewFolder = new File(Globals.ROOT_FOLDER + "/.preview/");
                    if (!previewFolder.exists()) {
                        previewFolder.mkdirs();
                    }

                    // Files are cached under ROOT_FOLDER/.preview/ by name. A file already there
                    // is returned without downloading it again.
                    File oldFile = new File(Globals.ROOT_FOLDER + "/.preview/" + oneImgInfo.getFileName());

                    //已經有了
                    if (oldFile.exists()) {
                        return oldFile;
                    } else {
                        return httpConnector.getImageForInsta(oneImgInfo.getFileId(),
                                Globals.ROOT_FOLDER + "/.preview/", oneImgInfo.getFileName());
                    }
                } else {
                    return null;
                }
            } catch (Throwable tr) {
                // Any Throwable, including one from getInstaNewestPano, is logged through
                // onProgressUpdate and reported to the listener as null.
                publishProgress(Log.getStackTraceString(tr));
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            for (String value : values) {
                Log.d("onProgressUpdate", value);
            }
        }

        @Override
        protected void onPostExecute(File file) {
            if (file != null) {
                // Both branches pass the value unchanged, so the listener receives either the file
                // or null.
                loadInstaRawListener.onResult(file);
            } else {
                loadInstaRawListener.onResult(null);
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class LoadObjectListTask extends AsyncTask<Void, String, List<ImageRow>> {
        LoadThumbnailListener loadThumbnailListener;

        public LoadObjectListTask(LoadThumbnailListener loadThumbnailListener) {
            this.loadThumbnailListener = loadThumbnailListener;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected List<ImageRow> doInBackground(Void... params) {
            try {
                HttpConnector httpConnector = new HttpConnector(ip);
                List<ImageRow> imageRows = new ArrayList<ImageRow>();
                ArrayList<ImageInfo> infoList = httpConnector.getList();
                int imageCount = infoList.size();
                int count = 0;
                for (ImageInfo imageInfo : infoList) {
                    ImageRow imageRow = new ImageRow();
                    imageRow.setFileId(imageInfo.getFileId());
                    imageRow.setFileSize(imageInfo.getFileSize());
                    imageRow.setFileName(imageInfo.getFileName());
                    imageRow.setCaptureDate(imageInfo.getCaptureDate());
                    // Only EXIF JPEG entries get a thumbnail. The break after the first one means
                    // the list holds at most one row. Non-JPEG rows are never added.
                    if (imageInfo.getFileFormat().equals(ImageInfo.FILE_FORMAT_CODE_EXIF_JPEG)) {

                        imageRow.setIsPhoto(true);

                        Bitmap thumb = httpConnector.getThumb(imageInfo.getFileId());

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // The decoded bitmap is re-encoded at JPEG quality 100 to produce the
                        // bytes handed to the listener.
                        thumb.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                        byte[] byteArrayImage = baos.toByteArray();
                        imageRow.setThumbnail(byteArrayImage);
                        imageRows.add(imageRow);

                        break;

                    } else {
                        imageRow.setIsPhoto(false);
                    }
                    // Progress is logged only for the skipped non-JPEG entries, because the loop
                    // breaks before reaching this line for a photo.
                    publishProgress("getList: " + ++count + "/" + imageCount);
                }

                return imageRows;
            } catch (Throwable tr) {
                publishProgress(Log.getStackTraceString(tr));
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            for (String value : values) {
                Log.d("onProgressUpdate", value);
            }
        }

        @Override
        protected void onPostExecute(List<ImageRow> result) {
            if (result != null && result.size() > 0) {
                // Only the first row's thumbnail is used. An error or a list with no JPEG gives
                // null.
                loadThumbnailListener.onResult(result.get(0).getThumbnail());
            } else {
                loadThumbnailListener.onResult(null);
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation closes the loading dialog through Utils.
            Utils.closeLoadingDialog();
        }
    }

    private class DeleteObjectTask extends AsyncTask<String, String, Void> {
        DeleteListener deleteListener;

        public DeleteObjectTask(DeleteListener deleteListener) {
            this.deleteListener = deleteListener;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(String... params) {
            publishProgress("start delete file");
            DeleteEventListener deleteEventListener = new DeleteEventListener();
            HttpConnector httpConnector = new HttpConnector(ip);
            // params[0] is the file id. The outcome reaches deleteListener through
            // DeleteEventListener, not through onPostExecute.
            httpConnector.deleteFile(params[0], deleteEventListener);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }

        @Override
        protected void onProgressUpdate(String... values) {
        }

        private class DeleteEventListener implements HttpEventListener {
            @Override
            public void onCompleted() {
                deleteListener.onResult(true);
            }

            @Override
            public void onError(String errorMessage) {
                deleteListener.onResult(false);
            }

            @Override
            public void onCheckStatus(boolean newStatus) {
            }

            @Override
            public void onObjectChanged(String latestObjecId) {
            }
        }
    }

    public void deletePhoto(String fileId, final DeleteListener listener) {
        new DeleteObjectTask(listener).execute(fileId);
    }

    public void deletePhoto(String[] fileId, final DeleteListener listener) {
        for (String id : fileId) {
            // One task is created per id, so the shared listener is called once for each file.
            new DeleteObjectTask(listener).execute(id);
        }
    }

    ImageInfo getInstaNewestPano(ArrayList<ImageInfo> infoList) {
        // The caller must pass a non-empty list; LoadInstaTask checks the size before calling.
        ImageInfo first = infoList.get(0);
        if (infoList.size() < 3) {
            return first;
        }
        // The prefix is the part of the name before "_00_". For example, "P_00_1" and "P_00_2"
        // both give "P", so the third entry is returned, while "P_00_1" and "Q_00_1" differ, so
        // the first is returned. A name without "_00_" is its own prefix.
        String firstName = first.getFileName().split("_00_")[0];
        String secondeName = infoList.get(1).getFileName().split("_00_")[0];

        //2張才是一組 要取第3張的
        if (secondeName.equals(firstName)) {
            return infoList.get(2);
        } else { //取第一張的
            return first;
        }
    }


}
