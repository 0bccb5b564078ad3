/*
 * Inflates the page views for the rotator tutorial dialog. Regular pages share one layout whose
 * description and "know more" link are hidden when unused, while the alert page uses a separate
 * layout with help, do-not-show-again and acknowledge buttons. Link buttons check connectivity
 * first and show a toast when offline; otherwise they open a help article through an ACTION_VIEW
 * intent. Buttons that end the tutorial call dismiss() on the DialogTransparentForTutorialRotator
 * passed in.
 */
package com.mineTro.vrcameraphone.shoot.tutorial;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.helpers.Utils;
import com.mineTro.vrcameraphone.utils.SettingPrefs;

/**
 * Inflates tutorial pages. imageResId is a drawable resource id that Glide loads into the page image.
 */
public class TutorialRotatorViewFactory {
    private Context context;

    public TutorialRotatorViewFactory(Context c) {
        this.context = c;
    }

    /**
     * Passes an empty description and showBtn false, so the page shows only title and image.
     */
    View createTitleView(String title, int imageResId) {
        return createView(null, title, "", imageResId, false);
    }

    View createDescView(String title, String desc, int imageResId) {
        return createView(null, title, desc, imageResId, false);
    }

    /**
     * Only this variant gets a dialog and a visible link, so it alone can close the tutorial after
     * opening the article.
     */
    View createBtnView(DialogTransparentForTutorialRotator dialog, String title, int imageResId) {
        return createView(dialog, title, "", imageResId, true);
    }

    /**
     * desc must not be null because isEmpty() is called on it; inflating without a parent leaves
     * layout params to the pager when it adds the view.
     */
    private View createView(DialogTransparentForTutorialRotator dialog, String title, String desc, int imageResId, boolean showBtn) {
        View view = LayoutInflater.from(context).inflate(R.layout.tutorial_for_rotator, null);
        TextView titleTv = view.findViewById(R.id.title);
        titleTv.setText(title);

        TextView descTv = view.findViewById(R.id.des);
        if (desc.isEmpty()) {
            descTv.setVisibility(View.GONE);
        } else {
            descTv.setText(desc);
        }

        ImageView imageView = view.findViewById(R.id.imageView);
        // Glide loads the drawable asynchronously, and DATA caches the loaded source on disk.
        Glide.with(context)
                .load(imageResId)
                .apply(new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                ).into(imageView);

        TextView knowMore = view.findViewById(R.id.know_more);
        // The listener is set even when the link will be hidden below, which is why dialog is
        // null-checked here.
        knowMore.setOnClickListener(v -> {
            if(!Utils.haveInternet(context)) {
                Toast.makeText(context, context.getString(R.string.err_network), Toast.LENGTH_SHORT).show();
            }else {
                openBrower(context.getString(R.string.url_help_article_40));
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        if (!showBtn) {
            knowMore.setVisibility(View.GONE);
        }
        return view;
    }

    View createAlertView(DialogTransparentForTutorialRotator dialog, String title, int imageResId)  {
        View view = LayoutInflater.from(context).inflate(R.layout.tutorial_for_rotator_alert, null);
        TextView titleTv = view.findViewById(R.id.title);
        titleTv.setText(title);

        ImageView imageView = view.findViewById(R.id.imageView);
        Glide.with(context)
                .load(imageResId)
                .apply(new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                ).into(imageView);

        TextView whyTv = view.findViewById(R.id.why);
        // Adds the underline to the paint's existing flags.
        whyTv.getPaint().setFlags(whyTv.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Unlike the regular pages, this and the two handlers below call dismiss() without a null
        // check, so createAlertView needs a non-null dialog.
        whyTv.setOnClickListener(v -> {
            if(!Utils.haveInternet(context)) {
                Toast.makeText(context, context.getString(R.string.err_network), Toast.LENGTH_SHORT).show();
            }else {
                String urlToBrow = context.getString(R.string.url_help_article_79);
                this.openBrower(urlToBrow);
                dialog.dismiss();
            }
        });

        TextView notShow = view.findViewById(R.id.notShow);
        notShow.setOnClickListener(v -> {
            // Stores true under KEY_IS_NOT_SHOW_CORRECTION_TUTORIAL, then closes the tutorial.
            SettingPrefs prefs = new SettingPrefs(context);
            prefs.setBoolean("KEY_IS_NOT_SHOW_CORRECTION_TUTORIAL", true);

            dialog.dismiss();
        });

        TextView ok = view.findViewById(R.id.gotIt);
        ok.setOnClickListener(v -> dialog.dismiss());

        return view;
    }

    /**
     * Hands the URL to whichever app resolves ACTION_VIEW for it, started from the stored context.
     */
    private void openBrower(String url) {
        Intent projectLink = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(projectLink);
    }
}
