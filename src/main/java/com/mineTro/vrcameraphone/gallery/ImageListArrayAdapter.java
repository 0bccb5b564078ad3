/*
 * Binds photo rows to grid cells and tracks a numbered, ordered multi-selection. getView chooses a
 * thumbnail source: a cached preview file, the embedded thumbnail bytes, or the full file, which
 * may be swapped for an edited replacement. Selection is either passed to an AdapterSelectLogic
 * delegate or handled here in selectRows, whose order gives each cell its badge number. Header
 * groups map to row ranges through mAccumulatedOffsetList and are selected or cleared as a whole
 * via selectedHeaders. Most selection changes also refresh the MainActivity action bar title and
 * the import fragment's delete and done controls, so those paths expect mContext to be a
 * MainActivity.
 */
package com.mineTro.vrcameraphone.gallery;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.flexbox.FlexboxLayout;
import com.mineTro.vrcameraphone.EditorImageActivity;
import com.mineTro.vrcameraphone.Globals;
import com.mineTro.vrcameraphone.MainActivity;
import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.helpers.UserData;
import com.mineTro.vrcameraphone.model.AddPanoramaModel;
import com.mineTro.vrcameraphone.model.ReplaceImageModel;
import com.mineTro.vrcameraphone.theta.view.ImageRow;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ImageListArrayAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * A value of -1 hides the selection badge on every photo cell.
     */
    private int countLimit;
    /**
     * Refers to this adapter so that the anonymous click listener in getView can pass it to the
     * delegate.
     */
    private ImageListArrayAdapter adapter;

    /**
     * Selection order matters: a row's 1-based index in this list is the number drawn on its
     * badge.
     */
    private List<ImageRow> selectRows = new ArrayList<>();
    private LayoutInflater inflater;
    private List<ImageRow> rows;
    /**
     * Entry h-1 is the first row index of header group h and entry h is one past its last, so with
     * [0, 3, 7] group 2 covers rows 3 to 6. Header ids used with it must be at least 1.
     */
    private List<Integer> mAccumulatedOffsetList = new ArrayList<>();
    /**
     * Maps a header id to whether its whole group is selected; a missing key counts as not
     * selected.
     */
    private LinkedHashMap<Integer, Boolean> selectedHeaders = new LinkedHashMap<>();
    /**
     * Positions recorded by selectItem and unSelectItem; kept apart from selectRows.
     */
    private List<Integer> listSelectPosition;
    private AdapterSelectLogic adapterSelectLogic;
    private OnePressViewModel.Tab mAdapterTab;

    ImageListArrayAdapter(Context mContext, List<ImageRow> rows, int limit) {
        this(mContext, rows, limit, null);
    }

    ImageListArrayAdapter(Context mContext, List<ImageRow> rows, int limit, AdapterSelectLogic adapterSelectLogic) {
        this.mContext = mContext;
        inflater = LayoutInflater.from(mContext);
        this.rows = rows;
        this.countLimit = limit;
        this.adapter = this;
        this.adapterSelectLogic = adapterSelectLogic;
        listSelectPosition = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public ImageRow getItem(int position) {
        return rows.get(position);
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setAdapterTab(OnePressViewModel.Tab adapterTab) {
        mAdapterTab = adapterTab;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        View view;
        // Follows the view-holder pattern: views are looked up once per inflated cell and reused
        // through the tag on recycled cells.
        if (convertView == null) {
            viewHolder = new ViewHolder();

            view = inflater.inflate(R.layout.item_photo_obj, parent, false);
            viewHolder.thumbnail = view.findViewById(R.id.object_thumbnail);
            viewHolder.imageMask = view.findViewById(R.id.imageMask_thumbnail);
            viewHolder.tvSelect = view.findViewById(R.id.uncheckIcon);
            viewHolder.hdrView = view.findViewById(R.id.hdrView);
            viewHolder.emptyCheckView = view.findViewById(R.id.emptyCheckView);
            viewHolder.tvSelect.setTextColor(Globals.enterpriseColor);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }

        ImageRow row = rows.get(position);

        // Only photo rows are bound; other rows are returned without any changes.
        if (row.isPhoto()) {
            viewHolder.thumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
            byte[] thumbnailBytes = row.getThumbnail();
            if (thumbnailBytes != null) {
                // The preview name comes from the last path segment of the file id, so
                // "a/b/IMG1.JPG" gives ".preview/raw_IMG1.JPG" under the root folder.
                String[] fileIdSegments = row.getFileId().split("/");
                String fileNameId = fileIdSegments[fileIdSegments.length - 1];
                final String fileNameRaw = "raw_" + fileNameId;
                final String filePathRaw = Globals.ROOT_FOLDER + "/.preview/" + fileNameRaw;
                final File filePreviewRaw = new File(filePathRaw);

                // The Glide cache signature is built from the raw preview's length and
                // modification time, so an overwritten preview is reloaded rather than served from
                // cache. The export branch uses the same raw-file signature. Without a preview
                // file, the embedded bytes are decoded on the calling thread.
                if (filePreviewRaw.exists()) {
                    // display type 5 shows the exported preview instead of the raw one
                    if (((MainActivity) mContext).getmMyFragmentManager().getmImportPhotoFragment().getAddPanoramaModel().getDisplayType() == AddPanoramaModel.DISPLAY_INSTA) {
                        final String fileNameExport = "export_" + fileNameId;
                        final String filePathExport = Globals.ROOT_FOLDER + "/.preview/" + fileNameExport;
                        final File filePreviewExport = new File(filePathExport);
                        Glide.with(mContext).load(filePreviewExport).apply(
                                new RequestOptions()
                                        .signature(new ObjectKey(filePreviewRaw.length() + "@" + filePreviewRaw.lastModified()))
                                        .centerCrop()
                        ).transition(DrawableTransitionOptions.withCrossFade()).into(viewHolder.thumbnail);
                    } else
                        Glide.with(mContext).load(filePreviewRaw).apply(
                                new RequestOptions()
                                        .signature(new ObjectKey(filePreviewRaw.length() + "@" + filePreviewRaw.lastModified()))
                                        .centerCrop()
                        ).transition(DrawableTransitionOptions.withCrossFade()).into(viewHolder.thumbnail);
                } else
                    viewHolder.thumbnail.setImageBitmap(BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length));
            } else if (row.getFullFilePath() != null && row.getFullFilePath() != "") {
                // When no thumbnail bytes exist, the full file is loaded, but only if it exists on
                // disk.
                File file = new File(row.getFullFilePath());
                if (file.exists()) {
                    if (EditorImageActivity.listReplaceImageModel.size() > 0) {
                        // Only the first entry whose source path matches is used. When its new
                        // file exists, the row itself is updated, so later binds load the
                        // replacement path directly.
                        for (ReplaceImageModel replaceImageModel : EditorImageActivity.listReplaceImageModel) {
                            if (replaceImageModel.getSourcePath().equals(row.getFullFilePath())) {
                                File newfile = new File(replaceImageModel.getNewPath());
                                if (newfile.exists()) {
                                    row.setFullFilePath(replaceImageModel.getNewPath());
                                    file = new File(replaceImageModel.getNewPath());
                                }
                                break;
                            }
                        }
                    }
                    Glide.with(mContext).load(file).apply(
                            new RequestOptions()
                                    .signature(new ObjectKey(file.length() + "@" + file.lastModified()))
                                    .centerCrop()
                    ).transition(DrawableTransitionOptions.withCrossFade()).into(viewHolder.thumbnail);
                }
            }


            // A new listener is set on every bind because it captures this position, and recycled
            // cells must not keep an old one.
            viewHolder.emptyCheckView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (adapterSelectLogic != null) {
                        // With a delegate, mAdapterTab must be set through setAdapterTab first,
                        // since its name picks the call: the TEMP tab goes to onSelectRecentItem
                        // and all other tabs go to onSelect.
                        if ("TEMP".equals(mAdapterTab.name())) {
                            adapterSelectLogic.onSelectRecentItem(adapter, position);
                        } else {
                            adapterSelectLogic.onSelect(adapter, position);
                        }
                    } else {
                        ImageRow clickRow = rows.get(position);
                        if (selectRows.contains(clickRow)) {
                            clickRow.setbCheck(!clickRow.isbCheck());
                            selectRows.remove(clickRow);
                            // Removing a row also marks its header group as not fully selected, so
                            // the group's select-all mark clears.
                            selectedHeaders.put(clickRow.getHeaderId(), false);
                        } else {
                            MainActivity mainActivity = ((MainActivity) mContext);
                            // At the limit from AddPanoramaModel, for example 10 rows already
                            // selected with a limit of 10, a toast is shown and nothing changes.
                            if (selectRows.size() >= mainActivity.getmMyFragmentManager().getmImportPhotoFragment().getAddPanoramaModel().getPanoLimit()) {
                                Toast.makeText(mContext, mContext.getText(R.string.err_upload_panorama_limit), Toast.LENGTH_SHORT).show();
                                return;
                            } else {
                                clickRow.setbCheck(!clickRow.isbCheck());
                                selectRows.add(clickRow);
                            }

                        }
                        notifyDataSetChanged();
                    }
                }
            });

            if (countLimit == -1) {
                viewHolder.tvSelect.setVisibility(View.GONE);
            } else {
                viewHolder.tvSelect.setVisibility(View.VISIBLE);
            }


            // Internal mode also refreshes the action bar count on each bind; delegate mode only
            // draws the badge from selectRows.
            if (adapterSelectLogic == null) {
                setCheckBoxUI(row, viewHolder.thumbnail, viewHolder.imageMask, viewHolder.tvSelect, position);
                onSelectedCountChange(selectRows.size());
            } else {
                setCheckBoxbySelectRows(row, viewHolder.thumbnail, viewHolder.imageMask, viewHolder.tvSelect);
            }

            viewHolder.hdrView.setVisibility(row.isHdr() ? View.VISIBLE : View.GONE);
        }

        return view;
    }

    void selectItem(int position) {
        listSelectPosition.add(position);
    }

    /**
     * The comparison is by value and the removal is by index, so only the first matching entry is
     * removed.
     */
    void unSelectItem(int position) {
        for (int i = 0; i < listSelectPosition.size(); i++) {
            if (listSelectPosition.get(i).equals(position)) {
                listSelectPosition.remove(i);
                break;
            }
        }
    }

    /**
     * A selected row shows its 1-based order from selectRows, a filled badge, a 16dp inset on the
     * thumbnail and the mask. An unselected row returns to zero margins, an outlined empty badge
     * and no mask. Because cells are recycled, both branches reset every property they touch.
     */
    void setCheckBoxUI(ImageRow row, ImageView thumbnail, ImageView mask, TextView tvSelect, int position) {
        if (!selectRows.contains(row)) {
            tvSelect.setText("");
            tvSelect.setBackgroundResource(R.drawable.circle_shadow_blur_stroke);

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) thumbnail.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            thumbnail.requestLayout();
            mask.setVisibility(View.GONE);
        } else {
            tvSelect.setText(String.valueOf(selectRows.indexOf(row) + 1));
            tvSelect.setBackgroundResource(R.drawable.circle_shadow_blur);
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, mContext.getResources().getDisplayMetrics());
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) thumbnail.getLayoutParams();
            layoutParams.setMargins(margin, margin, margin, margin);
            thumbnail.requestLayout();
            mask.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the adapter's own list, so callers that change it change the selection.
     */
    public List<ImageRow> getSelectRows() {
        return selectRows;
    }

    /**
     * Replaces the list reference, so from then on the caller and the adapter share the same list.
     */
    void setSelectRows(List<ImageRow> selectRows) {
        this.selectRows = selectRows;
    }

    LinkedHashMap<Integer, Boolean> getSelectedHeaders() {
        return selectedHeaders;
    }

    void setAccumulatedOffsetList(List<Integer> mAccumulatedOffsetList) {
        this.mAccumulatedOffsetList = mAccumulatedOffsetList;
    }

    List<Integer> getAccumulatedOffsetList() {
        return mAccumulatedOffsetList;
    }


    void setSelectedHeaders(LinkedHashMap<Integer, Boolean> selectedHeaders) {
        this.selectedHeaders = selectedHeaders;
    }

    /**
     * Draws the same states as setCheckBoxUI; getView uses it when a delegate controls the
     * selection.
     */
    void setCheckBoxbySelectRows(ImageRow row, ImageView thumbnail, ImageView mask, TextView tvSelect) {
        if (!selectRows.contains(row)) {
            tvSelect.setText("");
            tvSelect.setBackgroundResource(R.drawable.circle_shadow_blur_stroke);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) thumbnail.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            thumbnail.requestLayout();
            mask.setVisibility(View.GONE);

        } else {
            tvSelect.setText(String.valueOf(selectRows.indexOf(row) + 1));
            tvSelect.setBackgroundResource(R.drawable.circle_shadow_blur);
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, mContext.getResources().getDisplayMetrics());
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) thumbnail.getLayoutParams();
            layoutParams.setMargins(margin, margin, margin, margin);
            thumbnail.requestLayout();
            mask.setVisibility(View.VISIBLE);
        }
    }


    public static class ViewHolder {
        public ImageView thumbnail;
        public ImageView imageMask;
        public TextView tvSelect;
        public CardView hdrView;
        public View emptyCheckView;
    }

    /**
     * Shows the selected icon only for an explicit true entry; a missing entry or false clears the
     * image.
     */
    void refreshHeaderCheckBox(Integer groupID, String templist, ImageView selectAllOrNot) {

        Boolean isSelected = getSelectedHeaders().get(groupID);
        if (isSelected == null) {
            selectAllOrNot.setImageResource(0);
        } else {
            if (isSelected)
                selectAllOrNot.setImageResource(R.drawable.selected);
            else
                selectAllOrNot.setImageResource(0);
        }
    }

    /**
     * Takes over the given adapter's header map and toggles the group that the row at pos belongs
     * to. A missing or false entry selects the whole group, but only if the limit check passes; a
     * true entry deselects the whole group. On rejection a toast is shown and nothing changes. On
     * success the title is updated and the given adapter is refreshed.
     */
    void selectDateHeader(ImageListArrayAdapter adapter, int pos) {
        selectedHeaders = adapter.getSelectedHeaders();
        int headerIndex = adapter.getRows().get(pos).getHeaderId();
        Boolean isSelected = selectedHeaders.get(headerIndex);
        if (isSelected == null) {
            if (isOutOfMaxNumber(adapter, selectRows, adapter.getRows().get(pos).getHeaderId())) {
                Toast.makeText(mContext, mContext.getText(R.string.err_upload_panorama_limit), Toast.LENGTH_SHORT).show();
                return;
            }
            selectedHeaders.put(headerIndex, true);
            selectAllHeaderDateImages(adapter, adapter.getRows().get(pos).getHeaderId());
        } else if (!isSelected) {
            if (isOutOfMaxNumber(adapter, selectRows, adapter.getRows().get(pos).getHeaderId())) {
                Toast.makeText(mContext, mContext.getText(R.string.err_upload_panorama_limit), Toast.LENGTH_SHORT).show();
                return;
            }
            selectedHeaders.put(headerIndex, true);
            selectAllHeaderDateImages(adapter, adapter.getRows().get(pos).getHeaderId());
        } else {
            selectedHeaders.put(headerIndex, false);
            deselectHeaderDateImages(adapter, adapter.getRows().get(pos).getHeaderId());
        }
        onSelectedCountChange(selectRows.size());
        adapter.notifyDataSetChanged();
    }

    /**
     * pos is a header id, not a row position; it selects the row range for that group. Rows are
     * appended in order, so they take the next badge numbers, and rows that are already selected
     * keep their numbers.
     */
    void selectAllHeaderDateImages(ImageListArrayAdapter adapter, int pos) {
        List<Integer> accumulatedOffsetList = mAccumulatedOffsetList;
        int start = accumulatedOffsetList.get(pos - 1);
        int limit = accumulatedOffsetList.get(pos);
        for (int i = start; i < limit; i++) {
            if (!selectRows.contains(adapter.getRows().get(i))) {
                rows.get(i).setbCheck(!rows.get(i).isbCheck());
                selectRows.add(adapter.getRows().get(i));
            }
        }
    }

    /**
     * Removes only the rows of the group that are currently selected, so the badges of rows after
     * them move down.
     */
    void deselectHeaderDateImages(ImageListArrayAdapter adapter, int pos) {
        List<Integer> accumulatedOffsetList = mAccumulatedOffsetList;
        int start = accumulatedOffsetList.get(pos - 1);
        int limit = accumulatedOffsetList.get(pos);
        for (int i = start; i < limit; i++) {
            if (selectRows.contains(adapter.getRows().get(i))) {
                rows.get(i).setbCheck(!rows.get(i).isbCheck());
                selectRows.remove(adapter.getRows().get(i));
            }
        }
    }

    /**
     * Counts the group's rows that are not yet selected and adds them to the current selection.
     * With a limit of 10, 7 selected rows and 4 unselected rows in the group gives 11, which is
     * over the limit and is rejected.
     */
    private boolean isOutOfMaxNumber(ImageListArrayAdapter adapter, List<ImageRow> selectRows, int index) {
        List<ImageRow> result = new ArrayList<>();
        List<Integer> accumulatedOffsetList = mAccumulatedOffsetList;
        int start = accumulatedOffsetList.get(index - 1);
        int limit = accumulatedOffsetList.get(index);
        for (int i = start; i < limit; i++) {
            if (!selectRows.contains(adapter.getRows().get(i))) {
                result.add(adapter.getRows().get(i));
            }
        }
        MainActivity mainActivity = ((MainActivity) mContext);
        return selectRows.size() + result.size() > mainActivity.getmMyFragmentManager().getmImportPhotoFragment().getAddPanoramaModel().getPanoLimit();
    }


    /**
     * Does nothing unless mContext is a MainActivity. With zero rows, the title depends on whether
     * the model's add type is create or add. Otherwise it reads "3/20", where the denominator
     * comes from the user's plan and not from the limit used to block selection.
     */
    private void onSelectedCountChange(int size) {
        if (mContext instanceof MainActivity) {
            MainActivity mainActivity = ((MainActivity) mContext);
            if (size == 0) {
                if (mainActivity.getmMyFragmentManager().getmImportPhotoFragment().getAddPanoramaModel().getAddType() == AddPanoramaModel.ADD_CREATE)
                    mainActivity.addTextToActionBar(mContext.getString(R.string.selectPhoto_title_create));
                else
                    mainActivity.addTextToActionBar(mContext.getString(R.string.selectPhoto_title_add));
            } else {
                mainActivity.addTextToActionBar(String.format("%1$s/%2$s", size, UserData.profile.getPlan().getMAX_PANO()));
            }
        }
    }

    public static class HeaderViewHolder {
        public TextView mTextViewDate;
        public ImageView mCheckSelectAll;
    }


    /**
     * Lets the owner take over selection. Both calls receive this adapter and the tapped row
     * position, and getView picks between them by tab.
     */
    interface AdapterSelectLogic {
        void onSelect(ImageListArrayAdapter adapter, int pos);

        void onSelectRecentItem(ImageListArrayAdapter adapter, int pos);
    }

    /**
     * Clears the check flags before emptying the list, because afterwards the rows can no longer
     * be reached. It does not redraw the grid; deselectAll adds the refresh.
     */
    public void clearSelect() {
        for (ImageRow row : selectRows)
            row.setbCheck(false);
        selectRows.clear();
        selectedHeaders.clear();
        onSelectedCountChange(0);
    }

    public void deselectAll() {
        clearSelect();
        adapter.notifyDataSetChanged();
    }

    /**
     * Every refresh also updates the import screen: the delete and deselect bar is shown and the
     * done button enabled only while selectRows is non-empty. This step is skipped if either view
     * is missing or the context is not a MainActivity.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (mContext instanceof MainActivity) {
            MainActivity mainActivity = ((MainActivity) mContext);
            FlexboxLayout deleteDeselect = mainActivity.getmMyFragmentManager().getmImportPhotoFragment().getDeleteDeselect();
            ConstraintLayout done = mainActivity.getmMyFragmentManager().getmImportPhotoFragment().getDone();
            if (deleteDeselect != null && done != null) {
                if (selectRows.size() > 0) {
                    deleteDeselect.setVisibility(View.VISIBLE);
                    done.setEnabled(true);
                } else {
                    deleteDeselect.setVisibility(View.GONE);
                    done.setEnabled(false);
                }
            }
        }
    }

    public List<Integer> getListSelectPosition() {
        return listSelectPosition;
    }

    public List<ImageRow> getRows() {
        return rows;
    }

    /**
     * Returns the limit passed to the constructor; -1 means badges are hidden.
     */
    public int getCountLimit() {
        return countLimit;
    }
}
