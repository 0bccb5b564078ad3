package com.mineTro.vrcameraphone.helpers;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mineTro.vrcameraphone.R;

public class ToastHelper {

    /**
     * One Toast is shared across calls. It is created from the application context and kept in
     * this static field.
     */
    static Toast toast;

    static Toast getInstance(Context context) {
        if (toast == null) {
            toast = new Toast(context.getApplicationContext());
        }
        return toast;
    }

    /**
     * The context must be an Activity because of the cast. Each call swaps a newly inflated layout
     * into the shared Toast.
     */
    public static void showToastWithIcon(Context context, String msg, int resId) {
        //Creating the Layout inflator instance
        LayoutInflater li = ((Activity) context).getLayoutInflater();
        //Getting the View object as defined in the custom_toast.xml file
        View layout = li.inflate(R.layout.custom_toast, null);
        //We have received a cusToast layout, search and find view
        TextView tv = (TextView) layout.findViewById(R.id.text);
        tv.setText(msg);//Setting the Text
        ImageView img = (ImageView) layout.findViewById(R.id.imageView);
        img.setImageResource(resId);//Setting the image

        Toast cusToast = getInstance(context);
        // Centred vertically with no offset.
        cusToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        cusToast.setDuration(Toast.LENGTH_LONG);
        //Set the new View
        cusToast.setView(layout);
        cusToast.show();
    }
}
