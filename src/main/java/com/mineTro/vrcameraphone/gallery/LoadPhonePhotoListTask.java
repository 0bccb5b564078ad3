/*
 * Loads the image rows from ImageLoadLogic.loadTemp off the UI thread behind a loading dialog and
 * hands them to a listener. The dialog opens in onPreExecute and closes after the listener runs,
 * or on cancel without calling the listener.
 */
package com.mineTro.vrcameraphone.gallery;

import android.content.Context;
import android.os.AsyncTask;

import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.helpers.ImageLoadLogic;
import com.mineTro.vrcameraphone.helpers.Utils;
import com.mineTro.vrcameraphone.theta.view.ImageRow;
import com.mineTro.vrcameraphone.utils.Log;

import java.util.List;

public class LoadPhonePhotoListTask extends AsyncTask<Void, String, List<ImageRow>> {
    Context mContext;
    LoadPhotoListener mLoadPhotoListener;

    public LoadPhonePhotoListTask(Context context, LoadPhotoListener loadPhotoListener) {
        mContext = context;
        mLoadPhotoListener = loadPhotoListener;
    }

    @Override
    protected void onPreExecute() {
        Utils.openLoadingDialog(mContext, mContext.getString(R.string.loaddialog_vrimage_title),
                mContext.getString(R.string.loaddialog_vrimage_msg));
    }

    @Override
    protected List<ImageRow> doInBackground(Void... params) {
        try {
            ImageLoadLogic imageLoadLogic = new ImageLoadLogic(mContext);
            return imageLoadLogic.loadTemp();
        } catch (Throwable e) {
            Log.e(e, e.getMessage());
            return null;
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // Progress values are only logged, never shown.
        for (String value: values) {
            Log.d("onProgressUpdate: %s", value);
        }
    }

    @Override
    protected void onPostExecute(List<ImageRow> imageList) {
        // The listener runs before the dialog closes.
        mLoadPhotoListener.onLoadFinish(imageList);
        Utils.closeLoadingDialog();
    }

    @Override
    protected void onCancelled() {
        Utils.closeLoadingDialog();
    }
    public interface LoadPhotoListener {
        void onLoadFinish(List<ImageRow> list);
    }
}
