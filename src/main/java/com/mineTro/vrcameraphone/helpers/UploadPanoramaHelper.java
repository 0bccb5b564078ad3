/*
 * Uploads a batch of local panorama images through UploadFileUtil, stores each returned URL on the
 * matching PanoramasParameters entry, and once every file has reported back, registers the whole
 * list with createPanorama for the given building id. All state is static and shared between
 * calls. init must run first to supply the context and progress dialog. Each uploadFile call
 * resets iFinishCount, taskCancel and tempTimeStamp. Upload callbacks advance the percentage shown
 * in the dialog. A cancel, an upload failure or an entry left without a URL closes the dialog, and
 * the API call is never made.
 */
package com.mineTro.vrcameraphone.helpers;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.mineTro.vrcameraphone.MainActivity;
import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.api.ApiRepoFactory;
import com.mineTro.vrcameraphone.api.ErrorCode;
import com.mineTro.vrcameraphone.applications.BaseApplication;
import com.mineTro.vrcameraphone.model.apiParameter.PanoramasParameters;
import com.mineTro.vrcameraphone.utils.AnalysisUtils;
import com.mineTro.vrcameraphone.utils.Log;
import com.mineTro.vrcameraphone.view.DialogTransparent;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.List;
import java.util.UUID;

public class UploadPanoramaHelper {
    /**
     * Set only by init and used for the toasts shown from upload callbacks.
     */
    static Context context;
    /**
     * Created once in init; uploadFile calls methods on it straight away, so init must have run
     * before any upload.
     */
    static DialogTransparent dialogStatus;
    /**
     * Number of upload callbacks received for the current batch, counting successes and failures
     * alike; drives both the percentage and the completion check.
     */
    static int iFinishCount;
    /**
     * Set by the cancel button, by any failure callback or by an entry missing its URL; checked
     * when the last upload reports, so that no panorama record is created.
     */
    static boolean taskCancel;
    /**
     * Start of the current batch in milliseconds; elapsed whole seconds are reported with the
     * cancel and done events.
     */
    public static long tempTimeStamp;

    public static void init(Context c) {
        context = c;
        dialogStatus = new DialogTransparent(context, R.layout.dialog_progress);
    }

    /**
     * Each file's index is passed as the upload id and comes back in the callback, where it
     * selects the listParameters entry that receives the URL, so both lists must be in the same
     * order and listParameters must be at least as long.
     */
    public static void uploadFile(String bId, List<PanoramasParameters> listParameters, List<String> listFilePaths) {
        taskCancel = false;
        AnalysisUtils.sendEventToAll("Upload", "JobStart");
        tempTimeStamp = System.currentTimeMillis();
        dialogStatus.updateProgress("0%");
        dialogStatus.show();
        dialogStatus.setOnCancelClickEventListener(new DialogTransparent.OnCancelClickEventListener() {
            @Override
            public void onCancelClick() {
                // The event value joins the file count and the elapsed whole seconds, e.g. 5 files
                // after 42.7 s give "5_42".
                AnalysisUtils.sendEventToAll("Upload", "JobCancel", "panoCount_loadingTime", listFilePaths.size() + "_" + (System.currentTimeMillis() - tempTimeStamp) / 1000);
                taskCancel = true;
                UploadFileUtil.stop();
                dialogStatus.dismiss();
            }
        });
        iFinishCount = 0;
        new OkHttpHelper(BaseApplication.getAppContext());
        Log.d("upload file size =" + listFilePaths.size());
        for (int i = 0; i < listFilePaths.size(); i++) {
            String filePath = listFilePaths.get(i);
            Uri fileUri = Uri.fromFile(new File(filePath));
            // The timestamp is taken per file, so the path is temp/<profile
            // objectId>-<millis>/<bId>/panoramas/<random UUID>.jpg and files of one batch may land
            // in different folders; UserData.profile must already be set.
            String timeStamp = String.valueOf(System.currentTimeMillis());
            String tempFolder = "temp/" + UserData.profile.getObjectId();
            String folderName = tempFolder + "-" + timeStamp + "/";
            String filename = folderName + bId + "/panoramas/";
            // Effectively final copy of i so the anonymous listener can capture it.
            int finalI = i;

            UploadFileUtil.start(finalI, filename + UUID.randomUUID() + ".jpg", fileUri, new UploadFileUtil.UploadStatusListener() {
                @Override
                public void onSuccessListener(int id, String rawUrl) {
                    iFinishCount += 1;
                    listParameters.get(id).setRawUrl(rawUrl);
                    // Integer division truncates: after 2 of 3 files, 200 / 3 gives 66%.
                    int progress = iFinishCount * 100 / listFilePaths.size();
                    dialogStatus.updateProgress(progress + "%");
                    // True only on the callback that brings the count to the total, and that count
                    // includes failures already reported.
                    if (iFinishCount == listFilePaths.size()) {
                        // A cancel or an earlier failure suppresses the API call even though every
                        // file has reported.
                        if (taskCancel) return;
                        dialogStatus.dismiss();
                            for (PanoramasParameters p : listParameters) {
                                // An entry with a null or empty URL, such as one whose upload
                                // failed, aborts the batch before anything is sent to the server.
                                if (p.getRawUrl() == null || p.getRawUrl().equals("")) {
                                    taskCancel = true;
                                    dialogStatus.dismiss();
                                    Log.e("upload fail null panoramas id = " + p.getObjectId());
                                    Toast.makeText(context, "upload fail", Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }
                            Utils.openLoadingDialog(
                                    MainActivity.getContext(),
                                    MainActivity.getContext().getString(R.string.loadding_title),
                                    MainActivity.getContext().getString(R.string.loadding_des)
                            );
                            // The request runs on the io scheduler and its result is delivered on
                            // the main thread, where the dialogs and toasts are touched.
                            ApiRepoFactory.getVrMakerRepository()
                                    .createPanorama(bId, listParameters)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new DisposableSingleObserver<JsonArray>() {
                                        @Override
                                        public void onSuccess(JsonArray json) {
                                            dialogStatus.dismiss();
                                            Utils.closeLoadingDialog();
                                            AnalysisUtils.sendEventToAll("Upload", "JobDone"
                                                    , "panoCount_loadingTime", listFilePaths.size() + "_" + (System.currentTimeMillis() - tempTimeStamp) / 1000);
                                            ToastHelper.showToastWithIcon(context, context.getString(R.string.copyPano_success), R.drawable.success);
                                        }

                                        @Override
                                        public void onError(Throwable throwable) {
                                            Utils.closeLoadingDialog();
                                            // ErrorCode maps the throwable to a message that is
                                            // shown to the user.
                                            String error = ErrorCode.findErrorByThrowable(throwable).getMsg();
                                            Toast.makeText(context, error, Toast.LENGTH_LONG).show();
                                        }
                                    });
                    }

                }

                @Override
                public void onFailureListener(int id, String exception) {
                    // Failures advance the count too, so a later success can still reach the total
                    // and reach the checks above, which then stop the batch.
                    iFinishCount += 1;
                    Log.d("failure exception = " + exception);
                    taskCancel = true;
                    dialogStatus.dismiss();
                    Toast.makeText(context, exception, Toast.LENGTH_LONG).show();
                }
            });

        }
    }
}
