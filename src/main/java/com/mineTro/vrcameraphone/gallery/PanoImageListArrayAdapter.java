/*
 * Shows panorama photo items in a grid and lets the user pick up to countLimit of them, numbering
 * each pick in the order it was made. The done button is enabled only while something is picked.
 * Tapping a thumbnail gets the full equirectangular image and makes a compressed 4k copy on a
 * background thread. It then passes both file paths to the Unity fragment and finishes the hosting
 * ShootActivity. listSelectPosition is the shared selection state: selectItem and unSelectItem
 * change it, setCheckBoxUI reads each entry's index for the badge, and notifyDataSetChanged reads
 * its size for the done button.
 */
package com.mineTro.vrcameraphone.gallery;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.gson.Gson;
import com.mineTro.vrcameraphone.Globals;
import com.mineTro.vrcameraphone.MainActivity;
import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.UnityFragment;
import com.mineTro.vrcameraphone.helpers.FileUtils;
import com.mineTro.vrcameraphone.helpers.ImageProcessUtil;
import com.mineTro.vrcameraphone.helpers.OkHttpHelper;
import com.mineTro.vrcameraphone.helpers.UnityCommandHelper;
import com.mineTro.vrcameraphone.helpers.UserData;
import com.mineTro.vrcameraphone.helpers.Utils;
import com.mineTro.vrcameraphone.model.AddPanoramaModel;
import com.mineTro.vrcameraphone.model.PanonoPhotoItem;
import com.mineTro.vrcameraphone.model.unityJsonModel.UnityDataModel;
import com.mineTro.vrcameraphone.shoot.ShootActivity;
import com.mineTro.vrcameraphone.utils.AnalysisUtils;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

public class PanoImageListArrayAdapter extends BaseAdapter {

    Context context;
    LayoutInflater inflater;
    /**
     * The constructor disables and greys this button, and every notifyDataSetChanged call switches
     * it on or off again.
     */
    TextView done;//完成鍵

    List<PanonoPhotoItem> rows;

    /**
     * A new pick is checked against the number of rows whose bCheck flag is set, not against the
     * size of listSelectPosition.
     */
    int countLimit;//可選擇的數量上限
    /**
     * Holds row positions in the order they were picked, and an entry's index plus one is its
     * badge number; picking position 5 and then position 2 gives [5, 2], so row 5 shows "1" and
     * row 2 shows "2".
     */
    List<Integer> listSelectPosition;//紀錄選擇的位置

    /**
     * The context is later cast to Activity and to ShootActivity, so it must be a ShootActivity
     * for previews to work.
     */
    public PanoImageListArrayAdapter(Context context, List<PanonoPhotoItem> rows, int countLimit, TextView done) {
        this.inflater = LayoutInflater.from(context);
        this.done = done;
        this.rows = rows;
        this.context = context;
        this.countLimit = countLimit;
        this.listSelectPosition = new ArrayList<Integer>();
        this.done.setEnabled(false);
        this.done.setTextColor(Color.GRAY);
    }

    /**
     * Only later picks are checked against the new limit; rows that are already picked stay
     * picked.
     */
    public void setCountLimit(int countLimit) {
        this.countLimit = countLimit;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final PanonoPhotoItem row = rows.get(position);
        // Views are recycled, so the holder is built only when a view is inflated, while the
        // listeners and images below are set again on every bind.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_photo_obj, parent, false);
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.object_thumbnail);
            holder.tvSelect = (TextView) convertView.findViewById(R.id.uncheckIcon);
            holder.tvSelect.setTextColor(Globals.enterpriseColor);
            holder.emptyCheckView = convertView.findViewById(R.id.emptyCheckView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (row.isPhoto()) {
                    Log.e("row.getThumbnailUrl()", row.getThumbnailUrl());
                    startDownloadAndPreview(row);
                    AnalysisUtils.sendEventToAll("Album", "ClickPreviewPhoto");
                }
            }
        });

        //載入縮圖
        if (row.isPhoto() == true) {
            String url = row.getThumbnailUrl();
            // The file name matches the raw download name used in startDownloadAndPreview, so once
            // a full image has been downloaded it also serves as the thumbnail.
            String previewFolderPath = new File(Globals.ROOT_FOLDER, "/.preview/").getAbsolutePath();
            String fileName = "raw_" + row.getId().toString() + ".jpg";

            File file = new File(previewFolderPath, fileName);
            if (file.exists()) {
                // The key is built from the file's length and modification time, so Glide drops
                // its cached image when the file is rewritten.
                Glide.with(context).load(file)
                        .apply(new RequestOptions().signature(new ObjectKey(file.length() + "@" + file.lastModified()))
                                                   .centerCrop()).transition(new DrawableTransitionOptions().crossFade()).into(holder.thumbnail);
            } else {
                Glide.with(context).load(url).apply(new RequestOptions().centerCrop()).transition(new DrawableTransitionOptions().crossFade()).into(holder.thumbnail);
            }

            holder.emptyCheckView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The logged value is the state the tap will produce, which is the opposite of
                    // the current flag.
                    AnalysisUtils.sendEventToAll("Album", "ClickSelectPhoto", "Selected", String.valueOf(!rows.get(position).isbCheck()));
                    PanonoPhotoItem item = rows.get(position);
                    // The bCheck flag and listSelectPosition are always changed together, so the
                    // badge lookup in setCheckBoxUI finds every checked row.
                    if (item.isbCheck()) {
                        item.setbCheck(!item.isbCheck());
                        unSelectItem(position);
                        // Redrawing every row renumbers the remaining badges; unpicking row 5 from
                        // [5, 2] makes row 2 show "1".
                        notifyDataSetChanged();
                    } else {
                        int selectCount = 0;
                        for (PanonoPhotoItem p : rows) {
                            if (p.isbCheck()) {
                                selectCount++;
                            }
                        }
                        // When the limit is reached the tap does nothing; with countLimit 3 and
                        // three rows already checked, the method returns before changing anything.
                        if (selectCount >= countLimit) {
                            return;
                        }
                        item.setbCheck(!item.isbCheck());
                        selectItem(position);
                        notifyDataSetChanged();
                    }
                }
            });

            setCheckBoxUI(row.isbCheck(), holder.tvSelect, position);

        } else {
            // Non-photo rows get no thumbnail, no select listener and an empty badge.
            holder.thumbnail.setImageBitmap(null);
            holder.emptyCheckView.setOnClickListener(null);
            setCheckBoxUI(false, holder.tvSelect, position);
        }

        return convertView;
    }

    /**
     * The done button is updated before the base class tells the grid to redraw.
     */
    @Override
    public void notifyDataSetChanged() {
        if (listSelectPosition.size() > 0) {
            done.setEnabled(true);
            done.setTextColor(Color.BLACK);
        } else {
            done.setEnabled(false);
            done.setTextColor(Color.GRAY);
        }

        super.notifyDataSetChanged();
    }

    void selectItem(int position) {
        listSelectPosition.add(position);
    }

    /**
     * Removing by the found index x calls List.remove(int) on an index. Passing the int position
     * directly would also remove by index, which is not the value being looked for.
     */
    void unSelectItem(int position) {
        for (int x = 0; x < listSelectPosition.size(); x++) {
            if (listSelectPosition.get(x).equals(position)) {
                listSelectPosition.remove(x);
                break;
            }
        }
    }

    /**
     * The badge text is set only when the position is found in listSelectPosition, and its number
     * is the 1-based pick order.
     */
    void setCheckBoxUI(boolean bSelect, TextView tvSelect, int position) {
        if (bSelect) {
            tvSelect.setBackgroundResource(R.drawable.pano_select);
            for (int x = 0; x < listSelectPosition.size(); x++) {
                if (listSelectPosition.get(x).equals(position)) {
                    tvSelect.setText(String.valueOf(x + 1));
                    break;
                }
            }
        } else {
            tvSelect.setBackgroundResource(R.drawable.pano_unselect);
            tvSelect.setText("");
        }
    }

    /**
     * Keeps the child views found at inflation time so recycled rows skip findViewById.
     */
    public static class ViewHolder {
        public ImageView thumbnail;
        public TextView tvSelect;
        public View emptyCheckView;
    }

    public static class HeaderViewHolder {
        public TextView mTextView;
    }

    /**
     * Uses the cached 4k file when it exists and skips the network. Otherwise it opens a loading
     * dialog and downloads the raw image. If the item has no equirectangular URL yet, the detail
     * request runs first, and the URL is read from the item after it succeeds.
     */
    private void startDownloadAndPreview(PanonoPhotoItem panonoPhotoItem) {
        File previewFolder = new File(Globals.ROOT_FOLDER, "/.preview/");
        if (previewFolder.exists() == false) {
            // mkdir creates only the last folder, so Globals.ROOT_FOLDER has to exist already.
            previewFolder.mkdir();
        }

        String filePath = previewFolder.getAbsolutePath() + "/";
        String fileNameRaw = "raw_" + panonoPhotoItem.getId() + ".jpg";
        String fileName4k = "4k_" + panonoPhotoItem.getId() + ".jpg";

        File rawFile = new File(filePath + fileNameRaw);
        File fileCompressed4k = new File(filePath + fileName4k);
        if (fileCompressed4k.exists()) {
            showPreviewOnUnity(fileCompressed4k, rawFile);
        } else {
            Utils.openLoadingDialog(this.context, context.getString(R.string.loaddialog_vrimage_title), context.getString(R.string.loaddialog_vrimage_msg));

            OkHttpHelper okHttpHelper = new OkHttpHelper(context);
            if (panonoPhotoItem.getEquirectangularUrl() == null) {
                okHttpHelper.getPanonoPhotoDetail(panonoPhotoItem, new OkHttpHelper.HttpResultListener() {
                    @Override
                    public void onResult(boolean bSuccess, String message, Object result) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (bSuccess) {
                                    startDownload(panonoPhotoItem.getEquirectangularUrl(),
                                                  filePath, fileNameRaw);
                                } else {
                                    Utils.closeLoadingDialog();
                                    Toast.makeText(context, context.getString(R.string.err_project_download), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
            } else {
                startDownload(panonoPhotoItem.getEquirectangularUrl(), filePath, fileNameRaw);
            }
        }
    }

    /**
     * Every failure closes the loading dialog and shows a toast. On success the raw file is
     * compressed to a 4k copy on AsyncTask's serial executor, away from the main thread, and the
     * preview is then shown back on the UI thread.
     */
    void startDownload(String url, String filePath, String fileName) {
        OkHttpHelper okHttpHelper = new OkHttpHelper(context);
        okHttpHelper.download(url, filePath, fileName, new FileCallBack("", "") {
            @Override
            public void inProgress(float progress, long total) {

            }

            @Override
            public void onError(Call call, Exception e) {
                Utils.closeLoadingDialog();
                Toast.makeText(context, context.getString(R.string.err_project_download), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(File response) {
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        File previewFolder = new File(Globals.ROOT_FOLDER, "/.preview/");
                        String previewFolderPath = previewFolder.getAbsolutePath();
                        // The 4k name is made from the raw name, so raw_42.jpg becomes 4k_42.jpg.
                        // This is the name startDownloadAndPreview checks, so the next tap on the
                        // same photo skips the download.
                        File fileCompressed4k = new File(previewFolderPath, response.getName().replace("raw_", "4k_"));
                        ImageProcessUtil.compressImg(response.getAbsolutePath(), fileCompressed4k.getAbsolutePath());

                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utils.closeLoadingDialog();
                                showPreviewOnUnity(fileCompressed4k, response);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Builds the Unity request and picks the flow from the import fragment's add type. The create
     * flow sends only the image. The append flow also carries the current building's data from
     * MainActivity's building detail fragment.
     */
    private void showPreviewOnUnity(File fileCompressed4k, File fileRaw) {
        ShootActivity shootActivity = ((ShootActivity) context);
        String relativeFilePath = FileUtils.getRelativeFilePath(fileCompressed4k.getAbsolutePath());
        UnityDataModel unityDataModel = new UnityDataModel();
        unityDataModel.setTopLogo(false);
        unityDataModel.setPath(relativeFilePath);
        unityDataModel.setProfile(UserData.profile);
        if (shootActivity.getmMyFragmentManager().getImportPanonoFragment().getAddPanoramaModel().getAddType() == AddPanoramaModel.ADD_CREATE) {
            unityDataModel.setFlow("create");
        } else {
            MainActivity mainActivity = (MainActivity) MainActivity.getContext();
            unityDataModel.setFlow("append");
            unityDataModel.setBuildingsData(mainActivity.getmMyFragmentManager().getmBuildingDetailFragment().building.getData());
        }
        // Serialised only after every field is set, so the JSON includes the building data in the
        // append flow.
        String json = new Gson().toJson(unityDataModel);

        // These static fields are set before the command is sent and the activity finishes, so
        // UnityFragment can read the paths and the model afterwards.
        UnityFragment.previewRawPath = fileRaw.getAbsolutePath();
        UnityFragment.previewPath = fileCompressed4k.getAbsolutePath();
        UnityFragment.unityDataModel = unityDataModel;
        UnityCommandHelper.sendEventOnPhotoPickAndSetBackFragment(json, ShootActivity.class.getSimpleName());
        ((ShootActivity) context).setResult(319);
        ((ShootActivity) context).finish();
    }

    /**
     * Returns the adapter's own list, not a copy, so callers see later changes and anything they
     * change affects the badges and the done button.
     */
    public List<Integer> getListSelectPosition() {
        return listSelectPosition;
    }
}
