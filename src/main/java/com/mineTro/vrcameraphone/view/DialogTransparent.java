/*
 * Shows a full-screen dialog with a transparent window background around a layout inflated once in
 * the constructor. The setters fill that layout's title, description, icon, progress and cancel
 * views and wire its close button. show attaches the layout and opens a non-cancelable dialog.
 * setBodyGIF drives a frame loop on a Handler that reposts itself every second until dismiss
 * removes it.
 */
package com.mineTro.vrcameraphone.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mineTro.vrcameraphone.Globals;
import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.helpers.Utils;

public class DialogTransparent {

    Context mContext;
    int layoutResourceId;
    Dialog dialog;
    View dialoglayout;
    DialogTransparent.OnCloseListener onCloseListener;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * this object, and that thread must have one.
     */
    Handler handler = new Handler();
    int iIndex = 0;
    int[] imageId;
    DialogTransparent.OnCancelClickEventListener onCancelClickEventListener;

    public DialogTransparent(Context context, int layoutResourceId) {
        this.mContext = context;
        this.layoutResourceId = layoutResourceId;
        this.dialog = new Dialog(mContext, R.style.full_screen_dialog);
        // The context is cast to Activity to reach its layout inflater, so any other kind of
        // Context throws ClassCastException.
        this.dialoglayout = ((Activity) mContext).getLayoutInflater().inflate(layoutResourceId, null);
        this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setOnCloseListener(DialogTransparent.OnCloseListener onCloseListener) {
        this.onCloseListener = onCloseListener;
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Removing the frame callback here stops the loop even when the dialog was not showing.
        handler.removeCallbacks(runnableGif);
    }

    public void show() {
        // Repeated calls while open return early, so the content view is set once per showing.
        if (dialog.isShowing())
            return;
        dialog.setContentView(dialoglayout);
        dialog.setCancelable(false);
        dialog.show();
    }

    public void setBodyText(String title, String subTitle) {
        // Any frame loop started by setBodyGIF stops here, leaving the icon on whichever frame it
        // last showed.
        handler.removeCallbacks(runnableGif);
        TextView titleTextView = dialoglayout.findViewById(R.id.title);
        TextView subTitleTextView = dialoglayout.findViewById(R.id.description);
        FloatingActionButton closeButton = dialoglayout.findViewById(R.id.close);

        titleTextView.setText(title);
        subTitleTextView.setText(subTitle);
        closeButton.setSupportBackgroundTintList(Utils.createEnabledColorStateList(Globals.enterpriseColor));

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener runs before the dialog is dismissed and its frame loop stopped.
                if (onCloseListener != null) {
                    onCloseListener.onClose();
                }
                dismiss();
            }
        });
    }

    public void setBodyIcon(int resourceId) {
        ImageView imageView = dialoglayout.findViewById(R.id.imageView7);
        imageView.setImageResource(resourceId);
    }

    public void setBodyGIF(int[] imageId) {
        iIndex = 0;
        this.imageId = imageId;
        // imageId[0] is shown at once, so the array must hold at least one frame; removing earlier
        // callbacks before posting keeps a single loop running.
        setBodyIcon(imageId[iIndex]);
        handler.removeCallbacks(runnableGif);
        handler.postDelayed(runnableGif, 1000);
    }

    // Cycles through the frames once per second, looping back to the first one
    Runnable runnableGif = new Runnable() {
        @Override
        public void run() {
            iIndex++;
            if (imageId.length > iIndex) {
                setBodyIcon(imageId[iIndex]);
            } else {
                iIndex = 0;
                setBodyIcon(imageId[iIndex]);
            }
            handler.postDelayed(this, 1000);
        }
    };

    public void updateProgress(String text) {
       TextView progressView = dialoglayout.findViewById(R.id.progress);
       progressView.setText(text);
    }

    public void setOnCancelClickEventListener(DialogTransparent.OnCancelClickEventListener onCancelClickEventListener) {
        TextView cancelTextView = dialoglayout.findViewById(R.id.cancel);
        this.onCancelClickEventListener = onCancelClickEventListener;
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calls the listener passed in; unlike the close button, this click does not
                // dismiss the dialog.
                onCancelClickEventListener.onCancelClick();
            }
        });
    }

    public interface OnCloseListener {
        void onClose();
    }

    public interface OnCancelClickEventListener {
        void onCancelClick();
    }
}
