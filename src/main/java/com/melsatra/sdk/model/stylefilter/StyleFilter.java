/*
 * Loads a 3D colour lookup table from an app asset the first time its data or size is requested,
 * then caches both. Subclasses supply the filter name and the asset path, and getData and
 * getDimensions share one parse in resolveLutFile.
 */
package com.melsatra.sdk.model.stylefilter;

import android.text.TextUtils;

import com.melsatra.sdk.util.ApplicationContextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Lut 色彩滤镜效果
 *
 * @hide
 */
public abstract class StyleFilter {

    /**
     * LUT 图文件中的数据
     */
    private byte[] mData;

    /**
     * LUT 图的尺寸
     */
    private float[] mDimensions;

    /**
     * 滤镜名称为标识，唯一
     *
     * @return 名称标识
     */
    public abstract String getFilterName();

    /**
     * lut图在App asset 目录的路径
     *
     * @return asset 目录路径
     */
    public abstract String getAssetPath();

    /**
     * 获取Lut 图的Data
     *
     * @return data
     */
    public byte[] getData() {
        if (mData == null) {
            resolveLutFile();
        }
        return mData;
    }

    /**
     * 获取Lut 图的尺寸
     * @return
     */
    public float[] getDimensions() {
        if (mDimensions == null) {
            resolveLutFile();
        }
        return mDimensions;
    }

    private void resolveLutFile() {
        String assetPath = getAssetPath();
        // With no asset path nothing is read, so both getters keep returning null and try again on
        // each call.
        if(TextUtils.isEmpty(assetPath)) {
            return;
        }
        try {
            InputStream in = ApplicationContextUtils.getApplicationContext().getAssets().open(assetPath);
            int length = in.available();
            byte[] buffer = new byte[length];
            in.read(buffer);
            in.close();
            // The first four bytes hold the table's edge size in little-endian order, and the
            // table itself starts at byte 8. For example, header bytes 0x21,0,0,0 give 33,
            // dimensions {33,33,33} and length minus 8 data bytes.
            int lutSize = (buffer[0] & 0xff) + ((buffer[1] & 0xff) << 8) + ((buffer[2] & 0xff) << 16) + ((buffer[3] & 0xff) << 24);
            mData = Arrays.copyOfRange(buffer, 8, length);
            mDimensions = new float[]{lutSize, lutSize, lutSize};
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
