/*
 * Keeps timed text overlays in step with a playback time. setFloatTextData stores entries that
 * each carry a start and end time. Each update call picks the entries whose inclusive window
 * contains the time, removes the views of entries no longer active, restyles the ones that stay
 * and creates TextViews for newly active ones. mActiveDataMap links each shown entry to its view,
 * so matching goes through the entries' equals and hashCode. The click flag and listener are read
 * when views are created, and setFloatTextClickEnable also applies the flag to views already
 * shown.
 */
package com.melsatra.sdk.ui.player.widget.text;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melsatra.sdk.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FloatTextView extends FrameLayout {

    private final static Logger sLogger = Logger.getLogger(FloatTextView.class);

    private List<FloatTextData> mFloatTextDataList;
    /**
     * Maps each shown entry to its TextView; an entry equal to one already shown reuses that view.
     */
    private HashMap<FloatTextData, TextView> mActiveDataMap = new HashMap<>();
    private boolean mIsClickEnable;

    private IOnFloatTextClickListener mOnFloatTextClickListener;

    public FloatTextView(Context context) {
        super(context);
    }

    /**
     * 通过List<FloatTextData>设置浮动文本数据，可重复调用设置
     * @param dataList 文本数据
     */
    public void setFloatTextData(List<FloatTextData> dataList) {
        mFloatTextDataList = dataList;
    }

    /**
     * 通过时间更新文本显示
     * @param currentTime 播放时间
     */
    public void update(long currentTime) {
        // A null list clears every overlay instead of leaving views from the previous list on
        // screen.
        if (null == mFloatTextDataList) {
            removeAllViews();
            mActiveDataMap.clear();
            return;
        }

        List<FloatTextData> activeDataList = getActiveData(currentTime);

        // 移除不活动的data
        Iterator<Map.Entry<FloatTextData, TextView>> iterator = mActiveDataMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<FloatTextData, TextView> entry = iterator.next();
            FloatTextData floatTextData = entry.getKey();
            TextView textView = entry.getValue();
            if (!activeDataList.contains(floatTextData)) {
                iterator.remove();
                removeView(textView);
            } else {
                // Removing the matched entry from the fresh list leaves only entries that have no
                // view yet, which the loop below then creates.
                activeDataList.remove(floatTextData);
                updateTextView(textView, floatTextData);
            }
        }

        // 添加新增data
        for (FloatTextData floatTextData : activeDataList) {
            TextView textView = new TextView(getContext());
            // The listener field is read at click time, so a listener set after this view was
            // created still gets the click.
            textView.setOnClickListener(v -> {
                if (null != mOnFloatTextClickListener) {
                    mOnFloatTextClickListener.onFloatTextClick(floatTextData);
                }
            });
            textView.setClickable(mIsClickEnable);
            // Adding the view first gives it FrameLayout's default layout params, which
            // updateTextView then casts and edits.
            addView(textView);
            updateTextView(textView, floatTextData);
            mActiveDataMap.put(floatTextData, textView);
        }
    }

    private List<FloatTextData> getActiveData(long currentTime) {
        List<FloatTextData> activeDataList = new ArrayList<>();
        for (FloatTextData floatTextData : mFloatTextDataList) {
            // Both bounds are inclusive: with start 1000 and end 2000, times 1000 and 2000 both
            // show the text.
            if (floatTextData.getStartTime() <= currentTime && floatTextData.getEndTime() >= currentTime) {
                activeDataList.add(floatTextData);
            }
        }
        return activeDataList;
    }

    private void updateTextView(TextView textView, FloatTextData floatTextData) {
        textView.setText(floatTextData.getText());
        textView.setTextColor(floatTextData.getTextColor());
        // The size is applied as raw pixels, not scaled units.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, floatTextData.getTextSize());

        LayoutParams layoutParams = (LayoutParams) textView.getLayoutParams();
        layoutParams.width = LayoutParams.WRAP_CONTENT;
        layoutParams.height = LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = floatTextData.getGravity();
        // Margins are written only when present; a null margin keeps whatever the params already
        // hold.
        if (null != floatTextData.getMargin()) {
            Rect margin = floatTextData.getMargin();
            layoutParams.topMargin = margin.top;
            layoutParams.bottomMargin = margin.bottom;
            layoutParams.leftMargin = margin.left;
            layoutParams.rightMargin = margin.right;
        }
        textView.setLayoutParams(layoutParams);

        // A null typeface resets the view to the default typeface on every update.
        textView.setTypeface(null);
    }

    /**
     * 设置浮动文本点击事件可用
     */
    public void setFloatTextClickEnable(boolean isClickEnable) {
        mIsClickEnable = isClickEnable;
        // Reaches only views already shown; views created later read mIsClickEnable in update.
        for (TextView textView : mActiveDataMap.values()) {
            textView.setClickable(mIsClickEnable);
        }
    }

    /**
     * 设置浮动文本点击事件监听器
     */
    public void setOnFloatTextClickListener(IOnFloatTextClickListener onFloatTextClickListener) {
        mOnFloatTextClickListener = onFloatTextClickListener;
    }

    /**
     * 浮动文本点击事件接口
     */
    public interface IOnFloatTextClickListener {

        /**
         * 该方法会在主线程中执行
         */
        void onFloatTextClick(FloatTextData data);
    }

}
