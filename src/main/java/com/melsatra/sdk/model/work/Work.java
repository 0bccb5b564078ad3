/*
 * Models a shot as one or more file paths plus an Asset that reads and edits the camera-written
 * extra info. The first url alone is used for type, metadata, name and thumbnail. Two lazy loads
 * back most getters: loadExtraData parses the asset once, and loadMetadata reads size, duration,
 * fps, bitrate and audio once from the picture header or the video's retriever and extractor.
 * Extra-info getters call loadExtraData themselves, so callers need no set-up order. Extra-info
 * setters change the parsed asset in memory, and only save writes it out. Filters, anti-shake,
 * logo and GPS live in fields that saveExtraInfo does not write.
 */
package com.melsatra.sdk.model.work;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.ExifInterface;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.util.Base64;

import com.melsatra.arvbmg.previewer.ClipRenderInfo;
import com.melsatra.arvbmg.render.gyro.BMGSequenceStabilizer;
import com.melsatra.arvbmg.render.gyro.BMGSingleGyroStabilizer;
import com.melsatra.graphicpath.render.source.Asset;
import com.melsatra.graphicpath.render.source.AssetInfo;
import com.melsatra.graphicpath.render.source.ExtraInfoAsset;
import com.melsatra.graphicpath.render.source.ImageAsset;
import com.melsatra.insbase.nativeref.NativeBuffer;
import com.melsatra.sdk.asset.AssetConstants;
import com.melsatra.sdk.asset.AssetUtils;
import com.melsatra.sdk.asset.Euler;
import com.melsatra.sdk.asset.Gps;
import com.melsatra.sdk.asset.WindowCropInfo;
import com.melsatra.sdk.log.Logger;
import com.melsatra.sdk.model.FileType;
import com.melsatra.sdk.model.antishake.AntiShakeMode;
import com.melsatra.sdk.model.lutfilter.LutFilter;
import com.melsatra.sdk.model.lutfilter.LutFilterOriginal;
import com.melsatra.sdk.model.stylefilter.StyleFilter;
import com.melsatra.sdk.model.stylefilter.StyleFilterOriginal;
import com.melsatra.sdk.util.FrameworksPathUtils;
import com.melsatra.sdk.util.MD5Util;
import com.melsatra.utils.data.GpsData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A shot: one media file, or the files shot together (HDR brackets, interval photos, the two
 * streams of a dual-stream video). Its metadata comes from the media itself (picture header,
 * EXIF, the video's tracks) and from the extra info a camera writes into its files. Edits are kept
 * here; save() writes those that belong to the extra info.
 *
 * @hide
 */
public abstract class Work implements Serializable {

    private static final Logger sLogger = Logger.getLogger(Work.class);

    /**
     * Version given to a new extra info block when a file had none; see setExtra.
     */
    private static final int EXTRA_INFO_VERSION = 3;
    /**
     * Eight digits, an underscore and six digits: the date and time a camera puts in a file name.
     */
    private static final Pattern FILE_NAME_TIME = Pattern.compile("(\\d{8}_\\d{6})");
    /**
     * Type is decided only by the first url's lower-cased extension. A name in neither list is
     * neither photo nor video.
     */
    private static final List<String> PHOTO_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "insp", "dng");
    private static final List<String> VIDEO_EXTENSIONS = Arrays.asList("mp4", "mov", "m4v", "insv");

    protected String[] mUrls;
    protected Asset mAsset;

    private boolean mExtraDataLoaded;
    /**
     * Set before reading, so a failed read is not retried and the fields keep whatever was read,
     * or 0 and false.
     */
    private boolean mMetadataLoaded;
    private int mWidth;
    private int mHeight;
    private long mDurationInMs;
    private double mFps;
    private int mBitrate;
    private boolean mHasAudio;

    /**
     * Transient, and field initializers do not run when a Serializable object is deserialized. A
     * deserialized work therefore has null filters here, not the Original instances.
     */
    private transient LutFilter mLutFilter = LutFilterOriginal.getInstance();
    private transient StyleFilter mStyleFilter = StyleFilterOriginal.getInstance();
    private float mStyleFilterIntensity = 1f;
    private int mBeautyFilterLevel;
    private AntiShakeMode mAntiShakeMode = AntiShakeMode.DEFAULT;
    private boolean mRemovePurpleBoundary;
    private boolean mLogoEnabled = true;
    private Gps mGps;
    /**
     * Replaced wholesale by setOffsetConvertStates with a copy; the getter returns the live list.
     */
    private ArrayList<AssetConstants.OffsetConvertState> mOffsetConvertStates = new ArrayList<>();

    protected Work(String[] urls, Asset asset) {
        mUrls = urls;
        // An asset passed in is kept. Otherwise a photo gets an ImageAsset and anything else a
        // plain Asset, both on the first url. isPhoto only reads mUrls, which is already set, so
        // calling it before mAsset exists works.
        mAsset = asset != null ? asset : (isPhoto() ? new ImageAsset(urls[0]) : new Asset(urls[0]));
    }

    // region parse

    /**
     * The shot time in a camera's file name, such as IMG_20200315_101530_00_001.insp, in ms of the
     * local time zone; 0 if the name holds none.
     */
    protected long parseFileNameForCreationTime(String name) {
        // find, not matches, so the date may sit anywhere in the name; the first match is used.
        Matcher matcher = FILE_NAME_TIME.matcher(name);
        if (matcher.find()) {
            try {
                // The format has no zone, so the time is read in the device's default zone.
                // SimpleDateFormat is lenient by default, so a month of 13 rolls into the next
                // year instead of failing.
                return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).parse(matcher.group(1)).getTime();
            } catch (ParseException e) {
                sLogger.w("no time in " + name);
            }
        }
        return 0;
    }

    protected int getAssetParseMetadataOptions() {
        // Option value handed to Asset.parse by loadExtraData; a subclass may override it.
        return 1;
    }

    String getThumbnailSubFolderName() {
        // Subfolder of the thumbnail cache that getThumbnailUrl inserts into the path.
        return "local/";
    }

    private String getExtension() {
        String name = getUrlForParse();
        // Returns the text after the last dot, lower-cased. A name with no dot yields the whole
        // name, since lastIndexOf returns -1 and substring then starts at 0.
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
    }

    /**
     * Reads the extra info once. Later reads and edits use what was read.
     */
    public void loadExtraData() {
        if (!mExtraDataLoaded) {
            // The flag is set after parse, so if parse throws, the next call parses again.
            mAsset.parse(getAssetParseMetadataOptions());
            mExtraDataLoaded = true;
        }
    }

    public boolean isExtraDataLoaded() {
        return mExtraDataLoaded;
    }

    private String getExtra(String key) {
        // Every extra read goes through loadExtraData, so any getter below may parse the file on
        // first use.
        loadExtraData();
        return mAsset.getExtra(key);
    }

    private void setExtra(String key, String value) {
        loadExtraData();
        // A file with no extra info gets a new block of EXTRA_INFO_VERSION before its first key is
        // written.
        if (!mAsset.hasExtraInfo()) {
            mAsset.appendNewExtraInfo(EXTRA_INFO_VERSION);
        }
        mAsset.setExtra(key, value);
    }

    private boolean isExtraOn(String key) {
        // Only the text true, in any letter case, counts as on. A missing key gives null and so
        // false.
        return Boolean.parseBoolean(getExtra(key));
    }

    private byte[] getExtraBytes(String key) {
        String value = getExtra(key);
        // Values are stored as Base64 text, and a missing key gives null. Base64.decode throws
        // IllegalArgumentException on malformed text.
        return value != null ? Base64.decode(value, Base64.DEFAULT) : null;
    }

    /**
     * Size, duration, frame rate, bitrate and audio of the media, read once: a picture's header,
     * or the video's metadata and tracks.
     */
    private void loadMetadata() {
        if (mMetadataLoaded) {
            return;
        }
        mMetadataLoaded = true;
        String path = getUrlForParse();
        if (isPhoto()) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // inJustDecodeBounds reads only the header. An unreadable file leaves outWidth and
            // outHeight at -1, which the max clamps to 0.
            BitmapFactory.decodeFile(path, bounds);
            mWidth = Math.max(bounds.outWidth, 0);
            mHeight = Math.max(bounds.outHeight, 0);
        } else if (isVideo()) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                // A missing or empty key parses to 0. An exception stops at the failing key and
                // keeps the values already read.
                mWidth = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                mHeight = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                mDurationInMs = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                mBitrate = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
                // The retriever reports audio as the text yes.
                mHasAudio = "yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO));
            } catch (RuntimeException e) {
                sLogger.e("read metadata of " + path + " failed: " + e);
            } finally {
                try {
                    retriever.release();
                } catch (IOException ignored) {
                }
            }
            // Frame rate is taken from the track formats. If several video tracks carry a rate,
            // the last one wins.
            MediaExtractor extractor = new MediaExtractor();
            try {
                extractor.setDataSource(path);
                for (int i = 0; i < extractor.getTrackCount(); i++) {
                    MediaFormat format = extractor.getTrackFormat(i);
                    if (format.getString(MediaFormat.KEY_MIME).startsWith("video/") && format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                        mFps = format.getNumber(MediaFormat.KEY_FRAME_RATE).doubleValue();
                    }
                }
            } catch (IOException | RuntimeException e) {
                sLogger.e("read tracks of " + path + " failed: " + e);
            } finally {
                extractor.release();
            }
        }
    }

    private static int parseInt(String value) {
        // Null or empty gives 0. Non-numeric text throws NumberFormatException, which loadMetadata
        // catches as a RuntimeException.
        return TextUtils.isEmpty(value) ? 0 : Integer.parseInt(value);
    }

    // endregion

    // region kind

    public boolean isPhoto() {
        return PHOTO_EXTENSIONS.contains(getExtension());
    }

    public boolean isVideo() {
        return VIDEO_EXTENSIONS.contains(getExtension());
    }

    /**
     * A camera's own formats.
     */
    public boolean isInstaMedia() {
        // True for insp and insv, and for any other extension beginning with ins.
        return getExtension().startsWith("ins");
    }

    public boolean isRaw() {
        return "dng".equals(getExtension());
    }

    /**
     * The SubMediaType the extra info records; a plain photo or video otherwise.
     */
    public int getSubMediaType() {
        String type = getExtra(AssetConstants.KEY_SUB_MEDIA_TYPE);
        if (type != null) {
            // A recorded type wins over the extension-based fallback.
            return Integer.parseInt(type);
        }
        return (isVideo() ? AssetConstants.SubMediaType.VIDEO : AssetConstants.SubMediaType.PHOTO).getValue();
    }

    private boolean isSubMediaType(AssetConstants.SubMediaType type) {
        return getSubMediaType() == type.getValue();
    }

    public boolean isHDRPhoto() {
        return isSubMediaType(AssetConstants.SubMediaType.PHOTO_HDR);
    }

    public boolean isIntervalShooting() {
        return isSubMediaType(AssetConstants.SubMediaType.PHOTO_INTERVAL);
    }

    public boolean isHDRVideo() {
        return isSubMediaType(AssetConstants.SubMediaType.VIDEO_HDR);
    }

    public boolean isTimeLapse() {
        return isSubMediaType(AssetConstants.SubMediaType.VIDEO_TIMELAPSE);
    }

    public boolean isStaticTimeLapse() {
        return isSubMediaType(AssetConstants.SubMediaType.VIDEO_STATIC_TIMELAPSE);
    }

    public boolean isBulletTime() {
        return isSubMediaType(AssetConstants.SubMediaType.VIDEO_BULLET_TIME);
    }

    public boolean isSlowMo() {
        return isSubMediaType(AssetConstants.SubMediaType.VIDEO_SLOW_MOTION);
    }

    /**
     * Interval photos are one work of many files.
     */
    public int getIntervalShootingMaxSize() {
        // Returns 0 for any other kind, even when there are several files.
        return isIntervalShooting() ? mUrls.length : 0;
    }

    /**
     * Two files of one video: the streams of a dual-stream recording.
     */
    public boolean isDualStream() {
        // Only the count is checked: any video work with exactly two urls counts.
        return isVideo() && mUrls.length == 2;
    }

    public boolean isLog() {
        return isExtraOn("log");
    }

    public boolean isWaterProofOn() {
        return isExtraOn("waterProof");
    }

    /**
     * Whether the file carries a logo to stitch over the nadir.
     */
    public boolean needLogo() {
        return isExtraOn("logo");
    }

    public FileType getFileType() {
        // VR360 for a stitched panorama or any file with an offset; UNPANORAMA otherwise.
        return getAssetInfo().isPanoFormat || hasOffset() ? FileType.VR360 : FileType.UNPANORAMA;
    }

    /**
     * A file with a lens offset is a camera's unstitched dual-lens picture; an equirectangular one
     * (width twice the height) is a stitched panorama.
     */
    public AssetInfo getAssetInfo() {
        AssetInfo assetInfo = new AssetInfo();
        assetInfo.offset = getOffset();
        assetInfo.isInsFormat = hasOffset();
        // 5760 x 2880 counts as a panorama. 0 x 0, from unread metadata, does not, because the
        // width must be positive.
        assetInfo.isPanoFormat = !assetInfo.isInsFormat && getWidth() > 0 && getWidth() == 2 * getHeight();
        assetInfo.isVideo = isVideo();
        assetInfo.captureCameraName = getCameraType();
        return assetInfo;
    }

    public ExtraInfoAsset copyExtraMetaData() {
        loadExtraData();
        return new ExtraInfoAsset(mAsset.copyExtraInfo());
    }

    public long getExtraInfoPos() {
        loadExtraData();
        return mAsset.getExtraInfoPos();
    }

    public String getFileGroupIdentify() {
        loadExtraData();
        return AssetUtils.getFileGroupIdentify(mAsset);
    }

    public int getFileGroupIndex() {
        String index = getExtra(AssetConstants.KEY_FILE_GROUP_INDEX);
        return index != null ? Integer.parseInt(index) : 0;
    }

    /**
     * Works are told apart by their files.
     */
    public String getIdenticalKey() {
        // Urls are joined with | and then hashed, so the same files in another order give another
        // key. The key also names the cached thumbnail.
        return MD5Util.getMD5String(TextUtils.join("|", mUrls));
    }

    // endregion

    // region media

    public int getWidth() {
        loadMetadata();
        return mWidth;
    }

    public int getHeight() {
        loadMetadata();
        return mHeight;
    }

    public long getDurationInMs() {
        loadMetadata();
        return mDurationInMs;
    }

    public long getDurationInS() {
        // Integer division truncates: 59999 ms gives 59 s.
        return getDurationInMs() / 1000;
    }

    public double getFps() {
        loadMetadata();
        return mFps;
    }

    public boolean is50Fps() {
        // Uses the rounded rate, so 49.95 counts as 50 and 59.94 does not.
        return Math.round(getFps()) == 50;
    }

    public boolean is100Fps() {
        return Math.round(getFps()) == 100;
    }

    public boolean is5p7K() {
        // Judged by width alone, 5760 px or more; height is not checked.
        return getWidth() >= 5760;
    }

    public int getBitrate() {
        loadMetadata();
        return mBitrate;
    }

    public boolean hasAudio() {
        loadMetadata();
        return mHasAudio;
    }

    public WindowCropInfo getWindowCropInfo() {
        return null;
    }

    // endregion

    // region files

    public String getName() {
        return new File(getUrlForParse()).getName();
    }

    public String getUrlForParse() {
        return mUrls[0];
    }

    public String[] getUrls() {
        // Returns a copy, so callers cannot change mUrls through it. getUrlsForDelete returns the
        // array itself.
        return mUrls.clone();
    }

    public String[] getUrlsForDelete() {
        return mUrls;
    }

    /**
     * An HDR photo and interval photos play their first file.
     */
    public String[] getUrlsForPlay() {
        if (isHDRPhoto() || isIntervalShooting()) {
            // A fresh one-element array of the first file. Every other work plays a copy of all
            // its urls.
            return new String[]{mUrls[0]};
        }
        return getUrls();
    }

    public long getSize() {
        long size = 0;
        for (String url : mUrls) {
            // File.length returns 0 for a missing file, so missing files add nothing.
            size += new File(url).length();
        }
        return size;
    }

    /**
     * The time the extra info records, else the one in the file name, else the file's own.
     */
    public long getCreationTime() {
        // The file name is tried only when the extra info holds no time, and is used only if it
        // yields a positive time. Otherwise AssetUtils reads the time from the asset.
        if (getExtra(AssetConstants.KEY_CREATION_TIME) == null) {
            long time = parseFileNameForCreationTime(getName());
            if (time > 0) {
                return time;
            }
        }
        return AssetUtils.getCreationTime(mAsset);
    }

    public Work setCreationTime(long creationTime) {
        setExtra(AssetConstants.KEY_CREATION_TIME, String.valueOf(creationTime));
        return this;
    }

    public String getThumbnailUrl() {
        // Cache folder, subfolder, then the identical key with .jpg, so works with the same urls
        // in the same order share one file.
        return FrameworksPathUtils.getCacheThumbnailPath(getThumbnailSubFolderName()) + "/" + getIdenticalKey() + ".jpg";
    }

    public boolean isThumbnailExist() {
        return new File(getThumbnailUrl()).exists();
    }

    /**
     * A JPEG thumbnail: the cached one, else the EXIF thumbnail of a photo, its picture scaled to
     * 512 px wide, or a video's first frame; it is cached at getThumbnailUrl(). Null if the media
     * cannot be read.
     */
    public byte[] loadThumbnail() {
        File cached = new File(getThumbnailUrl());
        try {
            if (cached.exists()) {
                // A cached file is returned as it is, with no check against the media.
                return Files.readAllBytes(cached.toPath());
            }
            byte[] jpeg = null;
            Bitmap frame = null;
            if (isPhoto()) {
                // EXIF thumbnail first; the full picture is decoded only when there is none.
                jpeg = new ExifInterface(getUrlForParse()).getThumbnail();
                if (jpeg == null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Samples by width / 512, at least 1: a 6080 px width gives 11, which
                    // BitmapFactory rounds down to 8. A width of 0 keeps 1.
                    options.inSampleSize = Math.max(1, getWidth() / 512);
                    frame = BitmapFactory.decodeFile(getUrlForParse(), options);
                }
            } else {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(getUrlForParse());
                    // Frame at 0 µs; the single-argument getFrameAtTime picks the closest sync
                    // frame.
                    frame = retriever.getFrameAtTime(0);
                } finally {
                    retriever.release();
                }
            }
            if (jpeg == null && frame != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Re-encoded as JPEG at quality 90.
                frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
                jpeg = out.toByteArray();
            }
            if (jpeg != null) {
                // Written to the cache only when a JPEG was produced, so a failed load is tried
                // again on the next call.
                try (FileOutputStream out = new FileOutputStream(cached)) {
                    out.write(jpeg);
                }
            }
            return jpeg;
        } catch (IOException | RuntimeException e) {
            sLogger.e("load thumbnail of " + getUrlForParse() + " failed: " + e);
            return null;
        }
    }

    /**
     * The extended (panoramic) thumbnail a camera writes into its extra info, if any.
     */
    public byte[] loadExtThumbnail() {
        return getExtraBytes("extThumbnail");
    }

    // endregion

    // region offset and camera

    public String getOffset() {
        return getExtra(AssetConstants.KEY_OFFSET);
    }

    public boolean hasOffset() {
        return !TextUtils.isEmpty(getOffset());
    }

    public String getOriginalOffset() {
        String original = getExtra(AssetConstants.KEY_ORIGINAL_OFFSET);
        // Falls back to the current offset when no original was recorded.
        return original != null ? original : getOffset();
    }

    public Work setOriginalOffset(String originalOffset) {
        setExtra(AssetConstants.KEY_ORIGINAL_OFFSET, originalOffset);
        return this;
    }

    /**
     * The original offset after the conversions in getOffsetConvertStates; none are applied here.
     */
    public String getConvertedOriginalOffset() {
        return getOriginalOffset();
    }

    public String getMediaOffset() {
        return getExtra(AssetConstants.KEY_MEDIA_OFFSET);
    }

    public Work setMediaOffset(String mediaOffset) {
        setExtra(AssetConstants.KEY_MEDIA_OFFSET, mediaOffset);
        return this;
    }

    public ArrayList<AssetConstants.OffsetConvertState> getOffsetConvertStates() {
        return mOffsetConvertStates;
    }

    public Work setOffsetConvertStates(List<AssetConstants.OffsetConvertState> states) {
        mOffsetConvertStates = new ArrayList<>(states);
        return this;
    }

    public String getCameraType() {
        return getExtra(AssetConstants.KEY_CAMERA_TYPE);
    }

    public Work setCameraType(String cameraType) {
        setExtra(AssetConstants.KEY_CAMERA_TYPE, cameraType);
        return this;
    }

    public String getSerial() {
        return getExtra(AssetConstants.KEY_SERIAL);
    }

    public Work setSerial(String serial) {
        setExtra(AssetConstants.KEY_SERIAL, serial);
        return this;
    }

    public String getFwVersion() {
        return getExtra(AssetConstants.KEY_FW_VERSION);
    }

    public Work setFwVersion(String fwVersion) {
        setExtra(AssetConstants.KEY_FW_VERSION, fwVersion);
        return this;
    }

    /**
     * The address of the camera the work is read from; a work reads its files by their urls.
     */
    public Work setIP(String ip) {
        return this;
    }

    public boolean isEulerEnabled() {
        return getExtra(AssetConstants.KEY_EULER) != null;
    }

    public Work setEuler(Euler euler) {
        // Stored as yaw,pitch,roll text. isEulerEnabled only checks that the key exists.
        setExtra(AssetConstants.KEY_EULER, euler.yaw + "," + euler.pitch + "," + euler.roll);
        return this;
    }

    // endregion

    // region location and sensor data

    /**
     * The location set on the work, else the one in a photo's EXIF.
     */
    public Gps getGps() {
        // EXIF is read only while no location is set and the work is a photo. A found location is
        // cached in mGps; if none is found, EXIF is read again on the next call.
        if (mGps == null && isPhoto()) {
            try {
                ExifInterface exif = new ExifInterface(getUrlForParse());
                float[] latLong = new float[2];
                if (exif.getLatLong(latLong)) {
                    // Altitude defaults to 0 when EXIF has none.
                    mGps = new Gps(latLong[0], latLong[1], exif.getAltitude(0));
                }
            } catch (IOException e) {
                sLogger.e("read exif of " + getUrlForParse() + " failed: " + e);
            }
        }
        return mGps;
    }

    public Work setGps(Location location) {
        mGps = new Gps(location.getLatitude(), location.getLongitude(), location.getAltitude());
        return this;
    }

    /**
     * The GPS records of the extra info, see GpsData.
     */
    public byte[] loadGps() {
        return getExtraBytes(AssetConstants.KEY_GPS);
    }

    public boolean hasGpsList() {
        byte[] gps = loadGps();
        // Needs at least one full record; a shorter block counts as no list.
        return gps != null && gps.length >= GpsData.RECORD_SIZE;
    }

    public long getFirstGpsTimeStamp() {
        return getFirstGpsTimeStampFormatted(GpsData.getGpsDataListFormatted(loadGps(), Long.MIN_VALUE, Long.MAX_VALUE));
    }

    public long getFirstGpsTimeStampFormatted(List<GpsData> gpsList) {
        // Returns 0 for a null or empty list; otherwise the first record's timestamp as listed,
        // not the smallest.
        return gpsList == null || gpsList.isEmpty() ? 0 : gpsList.get(0).timestamp;
    }

    /**
     * The exposure records of the extra info, see AAAData.
     */
    public byte[] loadAAA() {
        return getExtraBytes(AssetConstants.KEY_AAA);
    }

    public boolean hasAAAList() {
        // Presence is enough: an empty value decodes to an empty array and still counts.
        return loadAAA() != null;
    }

    /**
     * The containers read here (JPEG, MP4 and the extra info) carry no gyro track, so a work has
     * no gyro data and no stabilizer.
     */
    public boolean hasGyroList() {
        return false;
    }

    public boolean inputGyroBySegment() {
        return false;
    }

    public BMGSingleGyroStabilizer getSingleStabilizer() {
        return null;
    }

    public BMGSequenceStabilizer getSequenceStabilizer(boolean disableGM, NativeBuffer gyroBuffer) {
        return null;
    }

    public boolean adjustStabilizerByFovAndDistance() {
        // Follows hasGyroList, so it is false in this class.
        return hasGyroList();
    }

    // endregion

    // region render options

    public LutFilter getLutFilter() {
        return mLutFilter;
    }

    public Work setLutFilter(LutFilter lutFilter) {
        mLutFilter = lutFilter;
        return this;
    }

    public StyleFilter getStyleFilter() {
        return mStyleFilter;
    }

    public Work setStyleFilter(StyleFilter styleFilter) {
        mStyleFilter = styleFilter;
        return this;
    }

    public float getStyleFilterIntensity() {
        return mStyleFilterIntensity;
    }

    public Work setStyleFilterIntensity(float intensity) {
        mStyleFilterIntensity = intensity;
        return this;
    }

    public int getBeautyFilterLevel() {
        return mBeautyFilterLevel;
    }

    public Work setBeautyFilterLevel(int level) {
        mBeautyFilterLevel = level;
        return this;
    }

    /**
     * A logo shows only where the file has one.
     */
    public boolean isLogoEnabled() {
        // Both must hold: the file marks a logo, and mLogoEnabled, which defaults to true, has not
        // been turned off.
        return needLogo() && mLogoEnabled;
    }

    public Work setLogoEnabled(boolean logoEnabled) {
        mLogoEnabled = logoEnabled;
        return this;
    }

    public boolean isRemovePurpleBoundary() {
        return mRemovePurpleBoundary;
    }

    public Work setRemovePurpleBoundary(boolean removePurpleBoundary) {
        mRemovePurpleBoundary = removePurpleBoundary;
        return this;
    }

    public AntiShakeMode getAntiShakeMode() {
        return mAntiShakeMode;
    }

    public Work setAntiShakeMode(AntiShakeMode antiShakeMode) {
        mAntiShakeMode = antiShakeMode;
        return this;
    }

    /**
     * Anti-shake needs gyro data.
     */
    public boolean isAntiShakeEnabled() {
        // Since hasGyroList is false here, this returns false unless a subclass reports gyro data.
        return hasGyroList() && mAntiShakeMode != null && mAntiShakeMode != AntiShakeMode.NONE;
    }

    public ClipRenderInfo.StabilizingType getStabilizingType(AntiShakeMode antiShakeMode) {
        if (!hasGyroList() || antiShakeMode == null || antiShakeMode == AntiShakeMode.NONE) {
            return ClipRenderInfo.StabilizingType.NO;
        }
        // DEFAULT maps to NORMAL, and every other mode but NONE maps to DIRECTIONAL.
        return antiShakeMode == AntiShakeMode.DEFAULT ? ClipRenderInfo.StabilizingType.NORMAL : ClipRenderInfo.StabilizingType.DIRECTIONAL;
    }

    /**
     * The stabilizer's type for a mode: its ordinal, or -1 without gyro data.
     */
    public int getStabType(AntiShakeMode antiShakeMode) {
        // The number depends on the enum's declaration order, so reordering AntiShakeMode changes
        // the values passed on.
        return hasGyroList() && antiShakeMode != null ? antiShakeMode.ordinal() : -1;
    }

    // endregion

    /**
     * Writes the edits to the media.
     */
    public abstract void save(ISaveListener saveListener);

    /**
     * Writes the extra info to a local file: result 0, or -1 if it could not be written.
     */
    void saveExtraInfo(ISaveListener saveListener) {
        // A file with no extra info has nothing to write and counts as success. Otherwise the
        // asset's save result decides between 0 and -1.
        int result = !mAsset.hasExtraInfo() || mAsset.save() ? 0 : -1;
        if (saveListener != null) {
            // The listener is optional and is called synchronously, on the thread that called
            // save.
            saveListener.onSaveResult(this, result);
        }
    }

    @Override
    public String toString() {
        // Class name followed by the urls, for example LocalWork[/a.insv, /b.insv].
        return getClass().getSimpleName() + Arrays.toString(mUrls);
    }

    public interface ISaveListener {
        void onSaveResult(Work work, int errorCode);
    }
}
