/*
 * Represents a work stored on a camera and reached over HTTP. The paths in mUrls stay relative and
 * are joined with a prefix whenever a full address is needed. Equality, naming, playback and size
 * all come from the joined paths, while delete requests get the relative ones.
 */
package com.melsatra.sdk.model.work;

import com.melsatra.graphicpath.render.source.Asset;
import com.melsatra.sdk.asset.AssetUtils;
import com.melsatra.sdk.log.Logger;

import java.util.Arrays;

/**
 * @hide
 */
public class CameraWork extends Work {

    private static final Logger sLogger = Logger.getLogger(CameraWork.class);

    private String mHttpPrefix;

    private String[] mRawUrls;
    private long mCreationTime;

    public CameraWork(String httpPrefix, String url) {
        this(httpPrefix, new String[]{url});
    }

    public CameraWork(String httpPrefix, String[] urls) {
        this(httpPrefix, urls, null);
    }

    public CameraWork(String httpPrefix, String[] urls, Asset asset) {
        super(urls, asset);
        mHttpPrefix = httpPrefix;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || (!(obj instanceof CameraWork))) {
            return false;
        }
        // Compares the prefixed urls, so the same files under two different prefixes are not
        // equal. hashCode hashes the same array, which keeps it consistent with equals.
        return Arrays.equals(getUrls(), ((CameraWork) obj).getUrls());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(getUrls());
    }

    @Override
    public void save(ISaveListener saveListener) {
        if (saveListener != null) {
            // Nothing is written; the listener receives 0 straight away.
            saveListener.onSaveResult(this, 0);
        }
    }

    @Override
    public String getName() {
        String url = getUrlForParse();
        // Keeps the text after the last slash, so a url ending "/DCIM/VID_01.mp4" yields
        // "VID_01.mp4". With no slash, lastIndexOf returns -1 and the whole url is returned.
        return url.substring(url.lastIndexOf("/") + 1, url.length());
    }

    @Override
    public String getUrlForParse() {
        return mHttpPrefix + mUrls[0];
    }

    @Override
    public String[] getUrlsForPlay() {
        if (isHDRPhoto()) {
            return new String[]{mHttpPrefix + mUrls[0]};
        }

        //间隔拍摄只播放第一个文件
        if (isIntervalShooting()) {
            return new String[]{mHttpPrefix + mUrls[0]};
        }

        int num = mUrls.length;
        String[] urls = new String[num];
        for (int i = 0; i < num; i++) {
            urls[i] = mHttpPrefix + mUrls[i];
        }
        return urls;
    }

    @Override
    public String[] getUrlsForDelete() {
        // Returns the stored relative path array itself, without the prefix.
        return mUrls;
    }

    @Override
    public String[] getUrls() {
        int num = mUrls.length;
        String[] urls = new String[num];
        for (int i = 0; i < num; i++) {
            urls[i] = mHttpPrefix + mUrls[i];
        }
        return urls;
    }

    @Override
    public boolean isRaw() {
        return mRawUrls != null && mRawUrls.length != 0;
    }

    @Override
    public long getSize() {
        long size = AssetUtils.getFileSize(mAsset);
        if (isDualStream()) {
            // For dual streams the asset size is multiplied by the url count, so 100 with two urls
            // reports 200.
            size *= mUrls.length;
        }
        return size;
    }

    @Override
    public long getCreationTime() {
        // The time is cached once it is positive. A file name with no parsable time falls back to
        // the asset, and a result of zero or less is worked out again on the next call.
        if (mCreationTime <= 0) {
            mCreationTime = parseFileNameForCreationTime(getName());
            if (mCreationTime <= 0) {
                mCreationTime = AssetUtils.getCreationTime(mAsset);
            }
        }
        return mCreationTime;
    }

    public String[] getRawUrls() {
        return mRawUrls;
    }

    public void setRawUrl(String[] rawUrls) {
        mRawUrls = rawUrls;
    }

    @Override
    protected int getAssetParseMetadataOptions() {
        return 66077;
    }

    @Override
    String getThumbnailSubFolderName() {
        return "camera/";
    }

    @Override
    public boolean isInstaMedia() {
        return true;
    }

}
