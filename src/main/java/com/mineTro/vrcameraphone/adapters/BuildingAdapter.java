/*
 * Supplies rows for a list of buildings, reading either the full list or the last filter result
 * depending on the static search-focus flag in MainTabFragment. Each row shows the name, panorama
 * count, a Glide-loaded thumbnail, a selection mark and a public or hidden badge, and has a button
 * that opens an action sheet. From that sheet the user can share the building or change its
 * publish state. Sharing offers a route to PanoramaSelectFragment, a QR code image written to
 * external storage and sent through a FileProvider, a plain link, or a street-view upload behind a
 * policy dialog. ItemFilter builds the filtered list, and publishResults swaps it in and refreshes
 * the list. Several static flags and BuildingFragment.selectMap are read only when a row is bound,
 * so changing them needs notifyDataSetChanged before rows reflect it.
 */
package com.mineTro.vrcameraphone.adapters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.mineTro.vrcameraphone.Globals;
import com.mineTro.vrcameraphone.MainActivity;
import com.mineTro.vrcameraphone.PanoramaSelectFragment;
import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.api.ApiRepoFactory;
import com.mineTro.vrcameraphone.api.ApiResponse;
import com.mineTro.vrcameraphone.api.ErrorCode;
import com.mineTro.vrcameraphone.helpers.AlertHelper;
import com.mineTro.vrcameraphone.helpers.GoogleAPIHelper;
import com.mineTro.vrcameraphone.helpers.PermissionHelper;
import com.mineTro.vrcameraphone.helpers.ShareBroadcastReceiver;
import com.mineTro.vrcameraphone.helpers.UserData;
import com.mineTro.vrcameraphone.helpers.Utils;
import com.mineTro.vrcameraphone.mainpage.ActionBottomSheetFragment;
import com.mineTro.vrcameraphone.mainpage.BuildingFragment;
import com.mineTro.vrcameraphone.mainpage.MainTabFragment;
import com.mineTro.vrcameraphone.model.firebase.Buildings;
import com.mineTro.vrcameraphone.utils.AnalysisUtils;
import com.kennyc.bottomsheet.BottomSheet;
import com.kennyc.bottomsheet.BottomSheetListener;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class BuildingAdapter extends BaseAdapter {
    /**
     * Full backing list, kept by reference from the constructor, so changes the caller makes to it
     * show after notifyDataSetChanged.
     */
    List<Buildings> list;
    /**
     * Starts as the same reference as list and is replaced by each filter result; rows read it
     * only while the search field has focus.
     */
    List<Buildings> filteredData;
    Context context;
    LayoutInflater layoutInflater;
    /**
     * Same object as context, cast once so the publish dialog can use the activity's inflater and
     * lifecycle.
     */
    MainActivity mainActivity;
    GoogleAPIHelper mGoogleAPIHelper;
    /**
     * One filter instance for the adapter's lifetime, handed out by getFilter.
     */
    ItemFilter mFilter = new ItemFilter();

    /**
     * The context must be a MainActivity, because both the helper creation and the field
     * assignment cast it and would throw ClassCastException otherwise.
     */
    public BuildingAdapter(List<Buildings> list, Context context) {
        this.list = list;
        // Aliasing list here means getCount and getItem work with search focused even before any
        // filter has run.
        this.filteredData = list;
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
        mGoogleAPIHelper = new GoogleAPIHelper((MainActivity) context);
        mainActivity = (MainActivity) context;
    }

    @Override
    public int getCount() {
        // getCount, getItem and getView must all choose their source by the same flag, or
        // positions point into the wrong list. For example, with 10 buildings and a filter leaving
        // 3, a focused search reports 3 rows and positions 0 to 2 index filteredData.
        if (MainTabFragment.isSearchFocus) {
            return filteredData.size();
        } else {
            return list.size();
        }
    }

    @Override
    public Buildings getItem(int position) {
        if (MainTabFragment.isSearchFocus) {
            return filteredData.get(position);
        } else {
            return list.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is only the row position, so it does not stay with a building when filtering
        // reorders or removes rows.
        return position;
    }

    /**
     * Caches the row's child views so a recycled row skips repeated findViewById lookups.
     */
    class ViewHolder {
        TextView nameView, panoramasView, floor;
        ImageView thumbnailView, notPublishCover, checkBox, statusIcon;
        TextView statusText;
        LinearLayout statusLayout;
        RelativeLayout rootView, share;


    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View rowView = convertView;

        // A row is inflated only when no recycled view is offered. Passing null as parent means
        // the layout's root layout parameters are not applied.
        if (rowView == null) {
            rowView = layoutInflater.inflate(R.layout.item_building, null);
            holder = new ViewHolder();

            holder.nameView = (TextView) rowView.findViewById(R.id.projectName);
            holder.panoramasView = (TextView) rowView.findViewById(R.id.projectCount);
            holder.thumbnailView = (ImageView) rowView.findViewById(R.id.panoImg);
            holder.notPublishCover = (ImageView) rowView.findViewById(R.id.not_publish_cover);
            holder.share = (RelativeLayout) rowView.findViewById(R.id.moreAction);
            holder.floor = (TextView) rowView.findViewById(R.id.floor);
            holder.checkBox = (ImageView) rowView.findViewById(R.id.checkBox);
            holder.rootView = (RelativeLayout) rowView.findViewById(R.id.rootView);
            holder.statusIcon = (ImageView) rowView.findViewById(R.id.panoStatusIcon);
            holder.statusText = (TextView) rowView.findViewById(R.id.panoStatusText);
            holder.statusLayout = (LinearLayout) rowView.findViewById(R.id.panoStatusLayout);

            // Storing the holder on the view lets later calls with this convertView reuse the
            // lookups.
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        // Uses the same flag as getCount so the position stays in range of the list being shown.
        if (MainTabFragment.isSearchFocus) {
            bindToBuilding(filteredData.get(position), rowView, holder);
        } else {
            bindToBuilding(list.get(position), rowView, holder);
        }
        return rowView;
    }

    void bindToBuilding(final Buildings building, View view, ViewHolder holder) {
        // The row view's context is expected to be the MainActivity; it is needed for strings,
        // drawables and the fragment manager.
        final MainActivity activity = ((MainActivity)view.getContext());
        activity.getmMyFragmentManager().getMainTabFragment();

        // In edit mode, buildings whose object id is in a download state are collapsed with GONE.
        // VISIBLE is set explicitly in the other case because a recycled row may have been hidden
        // before.
        if (MainTabFragment.isEditMode && building.getData() != null && Utils.isDownloadState(building.getData().getObjectId())) {
            holder.rootView.setVisibility(View.GONE);
        } else {
            holder.rootView.setVisibility(View.VISIBLE);
        }

        // A building with no data returns here, after only the visibility step, before any text,
        // image or listener is set.
        if (building.getData() == null) {
            return;
        }

        holder.nameView.setText(building.getData().getName());

        // The singular or plural label is chosen by count: 3 panoramas give "3" plus the panos
        // string, while 1 or 0 use the pano string, and a null list prints "0" with the pano
        // string.
        if (building.getPanoramas() != null) {
            if (building.getPanoramas().size() > 1) {
                holder.panoramasView.setText("" + building.getPanoramas().size() + " " + holder.panoramasView.getContext().getString(R.string.panos));
            } else {
                holder.panoramasView.setText("" + building.getPanoramas().size() + " " + holder.panoramasView.getContext().getString(R.string.pano));
            }
        } else {
            holder.panoramasView.setText("0 " + holder.panoramasView.getContext().getString(R.string.pano));
        }


        // All three branches load the same thumbnail value and differ only in placeholder: a color
        // when a thumbnail exists or panoramas exist, otherwise the empty background drawable.
        // Using updatedAt as the signature changes Glide's cache key whenever the building is
        // updated, so an older cached image is not reused.
        if (building.getData().getThumbnail() != null && !building.getData().getThumbnail().equals("")) {
            Glide.with(holder.thumbnailView.getContext()).load(building.getData().getThumbnail())
                    .apply(new RequestOptions().centerCrop().signature(new ObjectKey(building.getData().getUpdatedAt()))
                            .placeholder(R.color.panorama_bg_before_upload))
                    .transition(new DrawableTransitionOptions().crossFade())
                    .into(holder.thumbnailView);
        } else if (building.getPanoramas() != null && building.getPanoramas().size() > 0) {
            Glide.with(holder.thumbnailView.getContext()).load(building.getData().getThumbnail())
                    .apply(new RequestOptions().centerCrop().signature(new ObjectKey(building.getData().getUpdatedAt()))
                            .placeholder(R.color.panorama_bg_before_upload))
                    .transition(new DrawableTransitionOptions().crossFade())
                    .into(holder.thumbnailView);
        } else {
            Glide.with(holder.thumbnailView.getContext()).load(building.getData().getThumbnail())
                    .apply(new RequestOptions().centerCrop().signature(new ObjectKey(building.getData().getUpdatedAt()))
                            .placeholder(R.drawable.empty_bg))
                    .transition(new DrawableTransitionOptions().crossFade())
                    .into(holder.thumbnailView);
        }

        // The mark and tint are cleared first because recycled rows may carry the selected look of
        // another building.
        holder.checkBox.setVisibility(View.INVISIBLE);
        holder.thumbnailView.clearColorFilter();

        // A building counts as selected when selectMap holds a non-null entry under its object id.
        // It then gets a checkmark tinted with the enterprise color and a thumbnail darkened by a
        // gray multiply filter.
        if(BuildingFragment.selectMap != null && BuildingFragment.selectMap.get(building.getData().getObjectId()) != null){
            holder.checkBox.setImageDrawable(com.mineTro.vrcameraphone.helpers.Utils.changeDrawableColor(context,R.drawable.selected,Globals.enterpriseColor));
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.thumbnailView.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        } else {
            holder.checkBox.setVisibility(View.INVISIBLE);
            holder.thumbnailView.clearColorFilter();
        }

        // Edit mode hides the action button here, but the block below runs afterwards and sets it
        // again.
        if(MainTabFragment.isEditMode) {
            holder.share.setVisibility(View.GONE);
        } else {
            holder.share.setVisibility(View.VISIBLE);
        }

        // Because this block runs last, share visibility ends up following isShowFunctionButton
        // alone. The floor view is changed only when that flag is false.
        if(MainTabFragment.isShowFunctionButton) {
            holder.share.setVisibility(View.VISIBLE);
        } else {
            holder.share.setVisibility(View.GONE);
            holder.floor.setVisibility(View.GONE);
        }

        // Unavailable means hidden: the row shows the cover, a lock icon and the plain badge
        // background. Public rows get the badge background tinted with the enterprise color
        // instead.
        if(building.getData().getUnavailable()) {
            holder.notPublishCover.setVisibility(View.VISIBLE);
            holder.statusText.setText(activity.getString(R.string.hidden));
            holder.statusIcon.setImageDrawable(activity.getDrawable(R.drawable.baseline_lock_24px));
            holder.statusLayout.setBackgroundResource(R.drawable.pano_status_background);
        } else {
            holder.notPublishCover.setVisibility(View.GONE);
            holder.statusText.setText(activity.getString(R.string.public_str));
            holder.statusIcon.setImageDrawable(activity.getDrawable(R.drawable.icon_public_24px_wh));
            holder.statusLayout.setBackground(com.mineTro.vrcameraphone.helpers.Utils.changeDrawableColor(context,R.drawable.pano_status_background,Globals.enterpriseColor));
        }

        // A new listener is set on every bind so the click always refers to the building now shown
        // in this recycled row.
        holder.floor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalysisUtils.sendEventToAll("FloorPlan", "ClickFromList");
                // Both result callbacks are empty, so nothing in the list changes from here after
                // a floor plan is transformed or discarded.
                AlertHelper.alertFloorEmpty(context, false, building, new AlertHelper.FloorPlanResult() {
                    @Override
                    public void onTransformSuccess(String floorPlanId) {
                    }

                    @Override
                    public void onDiscardSuccess() {
                    }
                });
            }
        });

        // Opens the action sheet for this row's building. Action 0 goes to sharing, and any other
        // action value opens the publish dialog.
        holder.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionBottomSheetFragment actionSheet = ActionBottomSheetFragment.newInstance();

                // The listener is attached before show so a click in the sheet always reaches it.
                actionSheet.setListener(new ActionBottomSheetFragment.Listener() {
                    @Override
                    public void onActionClicked(int action) {
                        switch (action) {
                            case 0: {
                                shareAction(building, v);
                                break;
                            }
                            default: {
                                showPublishDialog(building);
                                break;
                            }
                        }
                    }
                });

                // Uses the class simple name as the fragment tag.
                actionSheet.show(activity.getSupportFragmentManager(), ActionBottomSheetFragment.class.getSimpleName());
            }
        });
    }

    /**
     * Builds the publish dialog with the switch preset to the inverse of the unavailable flag.
     * Change sends the switch state to the repository and observes the reply with the activity's
     * lifecycle. The dialog is shown only after a 500 ms delay.
     */
    private void showPublishDialog(Buildings building) {


        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater inflater = mainActivity.getLayoutInflater();

        View dialogView = inflater.inflate(R.layout.dialog_publish, null);
        dialogBuilder.setView(dialogView);


        TextView publishTitle = (TextView) dialogView.findViewById(R.id.publishTitle);
        ImageView publishImg = (ImageView) dialogView.findViewById(R.id.publishImg);
        Switch publishSwitch = (Switch) dialogView.findViewById(R.id.publishSwitch);

        publishTitle.setText(building.getData().getName());
        Glide.with(publishImg.getContext()).load(building.getData().getThumbnail())
                .apply(new RequestOptions().centerCrop().placeholder(R.drawable.empty_bg))
                .transition(new DrawableTransitionOptions().crossFade())
                .into(publishImg);
        // The note is visible only when UserData reports the new payment model.
        dialogView.findViewById(R.id.publishNote).setVisibility(UserData.isNewPayment() ? View.VISIBLE : View.GONE);
        publishSwitch.setChecked(!building.getData().getUnavailable());


        // The dialog is created before the buttons are wired so both lambdas can capture and
        // dismiss it.
        AlertDialog dialog = dialogBuilder.create();
        dialogView.findViewById(R.id.publishCancel).setOnClickListener(v -> dialog.dismiss());
        dialogView.findViewById(R.id.publishChange).setOnClickListener(v -> {
            // The observer is bound to mainActivity, so its replies are delivered only while the
            // activity is in an active lifecycle state.
            ApiRepoFactory.getVrMakerRepository().changePublishForBuilding(building.getData().getObjectId(), publishSwitch.isChecked()).observe(mainActivity, new androidx.lifecycle.Observer<ApiResponse<JsonObject>>() {
                @Override
                public void onChanged(ApiResponse<JsonObject> jsonObjectApiResponse) {
                    // A null response, or one with NO_ERROR, shows no toast. Otherwise the error
                    // code's memo string resource is shown. The dialog is dismissed in every case.
                    if(jsonObjectApiResponse != null && jsonObjectApiResponse.getError() != ErrorCode.NO_ERROR) {
                        Toast.makeText(mainActivity, mainActivity.getString(jsonObjectApiResponse.getError().getMemo()), Toast.LENGTH_LONG).show();
                    }
                    dialog.dismiss();
                }
            });
        });


        // Observable.empty emits no items, only completion. Delayed by 500 ms and moved to the
        // main thread, onComplete is the single place where the dialog appears, and onNext is
        // never called.
        Observable.empty()
                .delay(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Object o) {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {
                        dialog.show();
                    }
                });
    }

    /**
     * Two guards run before the menu. A building with a null or empty panorama list, and a device
     * without internet, each get a short toast and return.
     */
    private void shareAction(Buildings building, View view) {
        if(building.getPanoramas() == null || building.getPanoramas().size() == 0) {
            Toast.makeText(view.getContext(), view.getContext().getString(R.string.cant_share_empty_livetour), Toast.LENGTH_SHORT).show();
            return;
        }

        if(!com.mineTro.vrcameraphone.helpers.Utils.haveInternet(view.getContext())) {
            Toast.makeText(view.getContext(), view.getContext().getString(R.string.err_network), Toast.LENGTH_SHORT).show();
            return;
        }

        // The share options come from the share_option menu resource, and each item id below picks
        // one route.
        new BottomSheet.Builder(view.getContext())
                .setSheet(R.menu.share_option)
                .setListener(new BottomSheetListener() {
                    @Override
                    public void onSheetShown() {
                        // Called when the BottomSheet is shown
                    }

                    @Override
                    public void onSheetItemSelected(MenuItem item) {
                        // The user has selected an item
                            MainActivity activity = (MainActivity) context;

                            // One bundle serves both the share_facebook and share_streetview
                            // branches. In the street-view branch it is filled only when the
                            // dialog's share button is pressed.
                            final Bundle bundle = new Bundle();
                            if (item.getItemId() == R.id.share_facebook) {
                                // When PermissionHelper reports expiry, a denied alert is shown
                                // whose callback calls openMweb, and the return skips the share
                                // and its analytics event.
                                if (PermissionHelper.isExpired()) {
                                    AlertHelper.showFunctionDeniedAlert(activity, 3, new com.mineTro.vrcameraphone.helpers.Utils.AlertDialogCallback() {
                                        @Override
                                        public void alertDialogCallback() {
                                            activity.openMweb();
                                        }
                                    });
                                    return;
                                }
                                // The bundle carries the serialized building, the origin fragment
                                // name and the share type, and switchContent then navigates to
                                // PanoramaSelectFragment.
                                bundle.putSerializable(Buildings.class.getSimpleName(), building);
                                bundle.putString("fromFragment", MainTabFragment.class.getSimpleName());
                                bundle.putString("shareType", "facebook");
                                activity.switchContent(MainTabFragment.class.getSimpleName(), PanoramaSelectFragment.class.getSimpleName(), false, bundle);
                                AnalysisUtils.sendEventToAll("Share", "Facebook");

                            } else if (item.getItemId() == R.id.share_qrcode) {
                                // The shared address is VIEWER_URL followed by the building's
                                // object id, the same text the link option sends.
                                String url = Globals.VIEWER_URL + building.getData().getObjectId();

                                // The hints ask for UTF-8 encoding and the highest
                                // error-correction level, H.
                                Map<EncodeHintType, Object> hintMap = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
                                hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
                                MultiFormatWriter qrCodeWriter = new MultiFormatWriter();
                                try {
                                    hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);

                                    // The bit matrix and the bitmap are both 150 by 150 pixels, so
                                    // the copy below covers every module one to one.
                                    final int width = 150;
                                    final int height = 150;

                                    final BitMatrix result = qrCodeWriter.encode(url,
                                            BarcodeFormat.QR_CODE, width, height, hintMap);

                                    final Bitmap qrBitmapImageYesWatermark = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                                    // Each pixel is copied separately: true cells become black and
                                    // false cells white, giving 150 times 150 = 22500 setPixel
                                    // calls.
                                    for (int x = 0; x < width; x++) {
                                        for (int y = 0; y < height; y++) {
                                            qrBitmapImageYesWatermark.setPixel(x, y, result.get(x, y) ? Color.BLACK : Color.WHITE);
                                        }
                                    }

                                    // saveImage writes the same file name each time, so every
                                    // share replaces the previous QR image. A null path shows a
                                    // toast and returns before the analytics event.
                                    String path = saveImage(qrBitmapImageYesWatermark);
                                    if (path == null) {
                                        Toast.makeText(view.getContext(), view.getContext().getString(R.string.post_share_fail), Toast.LENGTH_LONG).show();
                                        return;
                                    }

                                    File newFile = new File(path);

                                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("image/jpeg");

                                    // getUriForFile needs this authority to match a FileProvider
                                    // declared for the app, and it wraps the file in a content URI
                                    // that other apps can be handed.
                                    Uri contentUri = FileProvider.getUriForFile(view.getContext(), "com.mineTro.vrcameraphone.fileprovider", newFile);

                                    shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                                    view.getContext().startActivity(Intent.createChooser(shareIntent, view.getContext().getString(R.string.share_type_qrcode)));

                                } catch (WriterException e) {
                                    // An encoding failure is only printed. No chooser opens, but
                                    // the QRcode event below is still sent.
                                    e.printStackTrace();
                                }
                                AnalysisUtils.sendEventToAll("Share", "QRcode");

                            } else if (item.getItemId() == R.id.share_link) {
                                // Shares the viewer address as plain text through the system
                                // chooser.
                                Intent shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, Globals.VIEWER_URL + building.getData().getObjectId());
                                Intent sharer;
                                // From API 22 the chooser takes an IntentSender. The
                                // ShareBroadcastReceiver then gets a broadcast, carrying the title
                                // "Building" and the object id, when the user picks a target.
                                // FLAG_CANCEL_CURRENT with request code 0 replaces any earlier
                                // pending intent, so only the latest building's extras are
                                // delivered.
                                if (Build.VERSION.SDK_INT >= 22) {
                                    Intent intent = new Intent(context, ShareBroadcastReceiver.class);
                                    intent.putExtra(Intent.EXTRA_TITLE, "Building");
                                    intent.putExtra(Intent.EXTRA_TEXT, building.getData().getObjectId());
                                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                                    sharer = Intent.createChooser(shareIntent, view.getContext().getString(R.string.share_type_link),pendingIntent.getIntentSender());
                                } else {
                                    sharer = Intent.createChooser(shareIntent, view.getContext().getString(R.string.share_type_link));
                                }
                                view.getContext().startActivity(sharer);
                                AnalysisUtils.sendEventToAll("Share", "Link");

                            } else if (item.getItemId() == R.id.share_streetview) {
                                // Same expiry guard as the share_facebook branch, returning before
                                // the policy dialog is built.
                                if (PermissionHelper.isExpired()) {
                                    AlertHelper.showFunctionDeniedAlert(activity, 3, new com.mineTro.vrcameraphone.helpers.Utils.AlertDialogCallback() {
                                        @Override
                                        public void alertDialogCallback() {
                                            activity.openMweb();
                                        }
                                    });
                                    return;
                                }

                                // A full-screen policy dialog asks for confirmation. The
                                // description opens the policy page in a browser, share fills the
                                // bundle, hands it to uploadToStreetView and dismisses, and cancel
                                // only dismisses.
                                Dialog fullScreenDialog = new Dialog(activity, R.style.full_screen_dialog);

                                LayoutInflater li = activity.getLayoutInflater();
                                View v = li.inflate(R.layout.dialog_fullscreen_streetview_policy, null);

                                TextView description = (TextView) v.findViewById(R.id.description);
                                Button share = (Button) v.findViewById(R.id.share);
                                Button cancel = (Button) v.findViewById(R.id.cancel);



                                description.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent internetIntent = new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("https://support.google.com/contributionpolicy/answer/7422880?hl=en"));
                                        activity.startActivity(internetIntent);
                                    }
                                });

                                share.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                            bundle.putSerializable(Buildings.class.getSimpleName(), building);
                                            bundle.putString("fromFragment", MainTabFragment.class.getSimpleName());
                                            bundle.putString("shareType", "googleStreetView");
                                            mGoogleAPIHelper.uploadToStreetView(bundle);
                                            fullScreenDialog.dismiss();
                                    }
                                });

                                cancel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        fullScreenDialog.dismiss();
                                    }
                                });

                                fullScreenDialog.setContentView(v);
                                // The window size is set after the content view so the dialog
                                // fills the screen.
                                fullScreenDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                fullScreenDialog.show();

                                // This event is logged when the policy dialog appears, not when
                                // the user confirms the upload.
                                AnalysisUtils.sendEventToAll("Share", "StreetView");

                            }


                    }

                    @Override
                    public void onSheetDismissed(int i) {
                        // BottomSheet has been dismissed
                    }
                })
                .show();
    }


    /**
     * Writes the bitmap as JPEG at quality 90 to VRmaker/ShareQRcode.jpg under external storage.
     * Returns null when writing failed.
     */
    public static String saveImage(Bitmap finalBitmap) {

        // The path is built from the external storage root. The result of mkdirs is not checked,
        // so a missing folder surfaces as an exception when the stream opens, and that exception
        // leads to null.
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        File myDir = new File(root + "/VRmaker");
        myDir.mkdirs();
        String fname = "ShareQRcode" + ".jpg";
        File file = new File(myDir, fname);
        // Any older file is removed first, so the fixed name always holds the newest image.
        if (file.exists()) file.delete();
        try {
            FileOutputStream out = new FileOutputStream(file);
            // compress reports whether encoding succeeded. The stream is flushed and closed before
            // that result is checked, and false turns into a null return.
            boolean written = finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
            if (!written) return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // The returned string names the same file that was written, assembled from the same root
        // and folder.
        return root + "/VRmaker/" + fname;
    }

    /**
     * Returns the shared ItemFilter. Its results reach the list only while MainTabFragment's
     * search flag is set.
     */
    public Filter getFilter() {
        return mFilter;
    }

    class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence filterString) {
            int size = list.size();
            ArrayList<Buildings> filterList = new ArrayList(size);
            FilterResults filterResults = new FilterResults();
            if (filterString == null) {
                filterResults.values = filterList;
                filterResults.count = filterList.size();
                return filterResults;
            }
            // Case-insensitive match on the building name
            final String compareValue = filterString.toString().toLowerCase();
            for (int pos = 0; pos < size; pos++) {
                Buildings building = list.get(pos);
                // Matching is a substring test on both sides lower-cased. For example, the query
                // "Tower" becomes "tower", so "Main Tower" matches and "Annex" does not, and
                // matches keep their order from list.
                if (list.get(pos).getData().getName().toLowerCase().contains(compareValue)) {
                        filterList.add(building);
                }
            }
            filterResults.values = filterList;
            filterResults.count = filterList.size();
            return filterResults;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence contraint, FilterResults results) {
            // publishResults runs on the UI thread. It replaces filteredData with the new list and
            // then refreshes the rows.
            filteredData = (ArrayList<Buildings>) results.values;
            notifyDataSetChanged();
        }
    }


}
