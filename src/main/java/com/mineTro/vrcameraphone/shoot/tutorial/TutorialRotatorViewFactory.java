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
 * Inflates tutorial pages. path is a drawable resource id that Glide loads into the page image.
 */
public class TutorialRotatorViewFactory {
    private Context context;

    public TutorialRotatorViewFactory(Context c) {
        this.context = c;
    }

    View createTitleView(String title, int path) {
        return createView(null, title, "", path, false);
    }

    View createDescView(String title, String desc, int path) {
        return createView(null, title, desc, path, false);
    }

    View createBtnView(DialogTransparentForTutorialRotator dialog, String title, int path) {
        return createView(dialog, title, "", path, true);
    }

    /**
     * dialog may be null here, because it is used only by the "know more" link, which is hidden
     * unless showBtn is true. desc must be non-null, and an empty desc hides the description line.
     */
    private View createView(DialogTransparentForTutorialRotator dialog, String title, String desc, int path, boolean showBtn) {
        View inflate = LayoutInflater.from(context).inflate(R.layout.tutorial_for_rotator, null);
        TextView titleTv = inflate.findViewById(R.id.title);
        titleTv.setText(title);

        TextView descTv = inflate.findViewById(R.id.des);
        if (desc.isEmpty()) {
            descTv.setVisibility(View.GONE);
        } else {
            descTv.setText(desc);
        }

        ImageView imageView = inflate.findViewById(R.id.imageView);
        // DATA keeps the unmodified source bytes in Glide's disk cache.
        Glide.with(context)
                .load(path)
                .apply(new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                ).into(imageView);

        TextView knowMore = inflate.findViewById(R.id.know_more);
        knowMore.setOnClickListener(v -> {
            // Offline, this only shows a toast and leaves the dialog open.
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
        return inflate;
    }

    /**
     * Builds the single alert page. dialog must be non-null, because all three buttons dismiss it.
     */
    View createAlertView(DialogTransparentForTutorialRotator dialog, String title, int path)  {
        View inflate = LayoutInflater.from(context).inflate(R.layout.tutorial_for_rotator_alert, null);
        TextView titleTv = inflate.findViewById(R.id.title);
        titleTv.setText(title);

        ImageView imageView = inflate.findViewById(R.id.imageView);
        Glide.with(context)
                .load(path)
                .apply(new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                ).into(imageView);

        TextView whyTv = inflate.findViewById(R.id.why);
        // Adds the underline to the paint's existing flags.
        whyTv.getPaint().setFlags(whyTv.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        whyTv.setOnClickListener(v -> {
            if(!Utils.haveInternet(context)) {
                Toast.makeText(context, context.getString(R.string.err_network), Toast.LENGTH_SHORT).show();
            }else {
                String urlToBrow = context.getString(R.string.url_help_article_79);
                this.openBrower(urlToBrow);
                dialog.dismiss();
            }
        });

        TextView notShow = inflate.findViewById(R.id.notShow);
        notShow.setOnClickListener(v -> {
            SettingPrefs prefs = new SettingPrefs(context);
            // Stores the choice not to show the correction tutorial again, then closes.
            prefs.setBoolean("KEY_IS_NOT_SHOW_CORRECTION_TUTORIAL", true);

            dialog.dismiss();
        });

        TextView ok = inflate.findViewById(R.id.gotIt);
        ok.setOnClickListener(v -> dialog.dismiss());

        return inflate;
    }

    private void openBrower(String url) {
        Intent projectLink = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(projectLink);
    }
}
