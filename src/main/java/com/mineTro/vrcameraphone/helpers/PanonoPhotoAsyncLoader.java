/*
 * Fetches one page of the user's Panono panoramas over HTTP and hands the parsed items to the host
 * fragment through OnAsyncCallbackListener instead of through the loader result. The page request
 * goes through OkHttpUtils with the token header. Its JSON is parsed inside parseNetworkResponse,
 * which appends items to panonoPhotoItems and sets next to the following page URL before calling
 * the listener. getPanonoPhotoDetail fetches a single panorama. It uses checkAllAsycCallDone, a
 * synchronized counter checked against numOfPanoramas, so that a batch of such requests reports to
 * the listener once. The fragment passed to the constructor must implement
 * OnAsyncCallbackListener.
 */
package com.mineTro.vrcameraphone.helpers;

import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.loader.content.AsyncTaskLoader;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.mineTro.vrcameraphone.Globals;
import com.mineTro.vrcameraphone.model.PanonoPhotoItem;
import com.mineTro.vrcameraphone.model.panono.ItemResp;
import com.mineTro.vrcameraphone.model.panono.PanoramasResp;
import com.mineTro.vrcameraphone.model.panono.single.DetailResp;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

public class PanonoPhotoAsyncLoader extends AsyncTaskLoader<List<PanonoPhotoItem>> {

    /**
     * Receives the items gathered so far, the page URL to use next (null when the server reports
     * zero panoramas), and the failure if there was one; e is null on success.
     */
    public interface OnAsyncCallbackListener {
        void onAsyncFinished(final List<PanonoPhotoItem> panonoPhotoItems, String next, Exception e);
    }

    public static final String TAG = "PanonoPhotoAsyncLoader";

    /**
     * Looked up by panorama id in getPanonoPhotoDetail; an id must already be a key here when its
     * detail response arrives, or get yields null and setting the URLs throws.
     */
    private Map<String, PanonoPhotoItem> panonoPhotoItemMap;
    /**
     * Final and never cleared, so every page and detail response appends to this same list and
     * each listener call sees all items this loader has gathered so far.
     */
    final List<PanonoPhotoItem> panonoPhotoItems;
    /**
     * Total count taken from the last page response; checkAllAsycCallDone compares the
     * finished-request counter against it.
     */
    int numOfPanoramas;
    int numOfFinishedFetchPanoDetailTask;
    Exception fetchPanoDetailException;
    OnAsyncCallbackListener mAsyncCallback;
    /**
     * Starts equal to curNext and is replaced by the server's next-page URL after each successful
     * page parse; null selects the first page.
     */
    private String next;
    /**
     * The page URL this loader was created with; it is never reassigned, so failure reports from
     * detail requests pass it back and the caller can request the same page again.
     */
    private String curNext;
    private String panonoApiToken;

    public PanonoPhotoAsyncLoader(Context context, Fragment fragment, String next) {
        super(context);
        panonoPhotoItemMap = new HashMap<>();
        panonoPhotoItems = new ArrayList<>();
        numOfPanoramas = 0;
        numOfFinishedFetchPanoDetailTask = 0;
        fetchPanoDetailException = null;
        panonoApiToken = Globals.panonoToken;
        this.curNext = next;
        this.next = next;

        try {
            // The cast fails at construction when the fragment does not implement the listener,
            // rather than at the first callback.
            mAsyncCallback = (OnAsyncCallbackListener) fragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(fragment.toString() + "must implement OnFinishedListener");
        }
    }

    @Override
    public List<PanonoPhotoItem> loadInBackground() {
        // Results are delivered through mAsyncCallback, so the value returned here is always a new
        // empty list and carries no data.
        getPanonoPhotoItems();
        return new ArrayList<>();
    }

    public void getPanonoPhotoItems() {
        Log.d(TAG, "getPanonoPhotoItems");
        // Example: with next null the request goes to PANONO_URL + "/panoramas"; after a response
        // whose next is a URL, a second call on this loader fetches that URL instead.
        String getUrl = next != null ? next : Globals.PANONO_URL + "/panoramas";


        OkHttpUtils
                .get()
                .url(getUrl)
                .addHeader("Authorization", "token " + panonoApiToken)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        // next still holds the URL of the failed request here, because it is
                        // reassigned only after a successful parse.
                        mAsyncCallback.onAsyncFinished(panonoPhotoItems, next, e);
                    }

                    @Override
                    public void onResponse(String s) {

                    }

                    @Override
                    public String parseNetworkResponse(Response response) throws IOException {
                        // An OkHttp body can be read only once, so it is kept in str and returned
                        // at the end.
                        String str = response.body().string();

                        int code = response.code();
                        String msg = response.message();

                        // A JSON parse error reaches the listener as an exception, with the
                        // unchanged page URL; another 2xx status is only logged.
                        if (code==200) {
                            Gson gson = new Gson();
                            try {
                                PanoramasResp panoramasResp = gson.fromJson(str, PanoramasResp.class);

                                // next is updated before the listener calls below, so the listener
                                // receives the following page URL.
                                next = panoramasResp.getNext();
                                numOfPanoramas = panoramasResp.getCount(); // total panorama entries


                                // With a count of 0 the listener gets null as next, which ends
                                // paging whatever the response's next field held.
                                if (numOfPanoramas == 0) {
                                    mAsyncCallback.onAsyncFinished(panonoPhotoItems, null, null);
                                } else {
                                    for (ItemResp itemResp: panoramasResp.getItems()) {
                                        PanonoPhotoItem newItem = new PanonoPhotoItem(
                                                itemResp.getId(),
                                                itemResp.getData().getTitle(),
                                                itemResp.getData().getDescription(),
                                                itemResp.getData().getCreated_at());

                                        // Only the first thumbnail is used; each item must carry
                                        // at least one, or get(0) throws.
                                        String thumbnailUrl = itemResp.getData().getImages().getThumbnails().get(0).getUrl();
                                        newItem.setThumbnailUrl(thumbnailUrl);

                                        panonoPhotoItems.add(newItem);
                                    }

                                    // Called once per page, after every item on the page has been
                                    // appended.
                                    mAsyncCallback.onAsyncFinished(panonoPhotoItems, next, null);
                                }
                            } catch (JsonParseException e) {
                                Log.d(TAG, e.toString());
                                mAsyncCallback.onAsyncFinished(panonoPhotoItems, next, e);
                            }
                        } else {
                            Log.d(TAG, "fetch panoramas error");
                        }

                        return str;
                    }
        });
    }

    /**
     * Fetches PANONO_URL + "/panorama/" + id, fills the stored item's thumbnail (first entry) and
     * equirectangular URL (second entry, index 1), and appends the item to panonoPhotoItems. A
     * batch of these calls completes once as many have finished as numOfPanoramas says.
     */
    private void getPanonoPhotoDetail(String id) {
        Log.d(TAG, "getPanonoPhotoDetail: " + id);
        String baseUrl = Globals.PANONO_URL;
        String getUrl = "/panorama/" + id;

        OkHttpUtils
                .get()
                .url(baseUrl + getUrl)
                .addHeader("Authorization", "token " + panonoApiToken)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        Log.d(TAG, "getPanonoPhotoDetail error: " + id);
                        // A failed request still counts toward completion; the report then carries
                        // curNext and the stored exception, so the same page can be requested
                        // again.
                        if (checkAllAsycCallDone(e)) { // all asych call done
                            mAsyncCallback.onAsyncFinished(panonoPhotoItems, curNext, fetchPanoDetailException);
                        }
                    }

                    @Override
                    public void onResponse(String s) {

                    }

                    @Override
                    public String parseNetworkResponse(Response response) throws IOException {
                        String str = response.body().string();

                        int code = response.code();
                        String msg = response.message();

                        if (code==200) {
                            Gson gson = new Gson();
                            try {
                                DetailResp detailResp = gson.fromJson(str, DetailResp.class);

                                String thumbnailUrl = detailResp.getData().getImages().getThumbnails().get(0).getUrl();
                                String equirectangularUrl = detailResp.getData().getImages().getEquirectangulars().get(1).getUrl();

                                PanonoPhotoItem photoItem = panonoPhotoItemMap.get(id);
                                photoItem.setThumbnailUrl(thumbnailUrl);
                                photoItem.setEquirectangularUrl(equirectangularUrl);
                                panonoPhotoItems.add(photoItem);

                                // Only the call that brings the counter to numOfPanoramas gets
                                // true, so exactly one response reports for the batch; it reports
                                // failure if any earlier request stored an exception.
                                if (checkAllAsycCallDone(null)) { // all asych call done

                                    // all asych call done
                                    if (fetchPanoDetailException != null) {
                                        // all asych call done, but fetch failed
                                        mAsyncCallback.onAsyncFinished(panonoPhotoItems, curNext, fetchPanoDetailException);
                                    } else {
                                        // all asych call done, fetch succeeded
                                        mAsyncCallback.onAsyncFinished(panonoPhotoItems, next, null);
                                    }

                                }

                            } catch (JsonParseException e) {
                                // A parse failure is only logged here and does not call
                                // checkAllAsycCallDone.
                                Log.d(TAG, e.toString());
                            }
                        } else {
                            Log.d(TAG, "fetch panorama error");
                        }

                        return str;
                    }
                });
    }

    /**
     * Multiple Async call to PanonoAPI must call mAsyncCallback ONLY ONCE,
     * so all asych calls will call this to check if all call done.
     *
     * @param e Exception from each Async call, and null if no exception
     * @return true if all asych call done
     */
    private synchronized boolean checkAllAsycCallDone(Exception e) {
        // Synchronized so that two callbacks finishing together cannot both read the same count.
        // Example: with numOfPanoramas 3, the first two calls return false and the third returns
        // true; any later call returns false because the test is equality. A later non-null e
        // replaces an earlier one, so the last failure is the one reported.
        ++numOfFinishedFetchPanoDetailTask;
        if (e != null) {
            fetchPanoDetailException = e;
        }
        Log.d(TAG, "numOfFinishedFetchPanoDetailTask: " + numOfFinishedFetchPanoDetailTask);
        Log.d(TAG, "numOfPanoramas: " + numOfPanoramas);

        return (numOfFinishedFetchPanoDetailTask == numOfPanoramas);
    }
}
