/*
 * Uploads a local file through the repository's uploadPanoToGcs call inside an RxJava Single, then
 * reports the result to a listener on the main thread. Each upload carries a caller-chosen index,
 * and a successful upload is reported as the CDN base URL joined to the file name. All uploads
 * share one static CompositeDisposable, so stop() cancels every pending upload at once, and the
 * next start() creates a fresh container.
 */
package com.mineTro.vrcameraphone.helpers;

import android.net.Uri;

import com.mineTro.vrcameraphone.Globals;
import com.mineTro.vrcameraphone.api.ApiRepoFactory;
import com.mineTro.vrcameraphone.api.ErrorCode;
import com.zhy.http.okhttp.request.RequestCall;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class UploadFileUtil {
    static CompositeDisposable cd;
    static RequestCall requestCall;


    public static void start(String fileNameWithExt, Uri uri, UploadStatusListener uploadStatusListener){
        // An index of -1 is passed back to the listener when the caller does not track uploads by
        // position.
        start(-1, fileNameWithExt, uri, uploadStatusListener);
    }
    public static void start(int index, String fileNameWithExt, Uri uri, UploadStatusListener uploadStatusListener) {
        // A new container is needed after stop(), because a disposed CompositeDisposable
        // immediately disposes anything added to it.
        if (cd == null || cd.isDisposed()) {
            cd = new CompositeDisposable();
        }
        // delay runs on RxJava's computation scheduler by default, so the upload call is made off
        // the main thread. The file is built from uri.getPath(), which expects a file-path URI.
        cd.add(Single.just(0)
                .delay(100, TimeUnit.MILLISECONDS)
                .flatMap(integer_ -> ApiRepoFactory.getVrMakerRepository().uploadPanoToGcs(fileNameWithExt, new File(uri.getPath())))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(uploadResponse_ -> {
                            // The URL is built from Globals.CDN and the given name, not read from
                            // the upload response.
                            uploadStatusListener.onSuccessListener(index, Globals.CDN + fileNameWithExt);
                        },
                        e -> {

                            // The error is mapped through ErrorCode, and only its message reaches
                            // the listener.
                            uploadStatusListener.onFailureListener(index, ErrorCode.findErrorByThrowable(e).getMsg());

                        }));


    }


    public static void stop() {

        // Disposing also cancels callbacks, so listeners of unfinished uploads are never called.
        if (cd != null && !cd.isDisposed()) {
            cd.dispose();
        }
    }

    public interface UploadStatusListener {
        public void onSuccessListener(int index, String cdnUrl);

        public void onFailureListener(int index, String errorMsg);
    }
}
