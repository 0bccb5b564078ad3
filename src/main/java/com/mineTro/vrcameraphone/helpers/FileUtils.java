/*
 * Static helpers for panorama image files and the app's local storage. The metadata methods stamp
 * JPEGs with EXIF tags (make, model, GPS, heading, timestamp) through ExifInterface and with
 * panorama XMP properties through XmpUtil, and read heading, location and date back;
 * getHeadingFromFile falls back from EXIF to XMP. The building methods build paths under
 * Globals.SECOND_FOLDER, compare each panorama's remote URL with the URL stored under a
 * per-panorama key via BaseApplication.getDataFromDb, and check whether the expected file exists,
 * to decide what still needs downloading. The remaining methods create, copy, move and delete
 * files and folders, and some also remove MediaStore entries when given a Context.
 */
package com.mineTro.vrcameraphone.helpers;

import android.content.Context;
import android.location.Location;
import android.media.ExifInterface;
import android.provider.MediaStore;
import android.util.Log;

import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPMeta;
import com.adobe.internal.xmp.properties.XMPProperty;
import com.mineTro.vrcameraphone.Globals;
import com.mineTro.vrcameraphone.applications.BaseApplication;
import com.mineTro.vrcameraphone.model.firebase.BuildingsData;
import com.mineTro.vrcameraphone.model.firebase.PanoramasData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

// TODO: refactor this class to use File and APIs instead of string pathes
public class FileUtils {
	/**
	 * mkdir creates only the last path element, so the parent must already exist; its boolean
	 * result is ignored, so a failure is silent.
	 */
	public static void createFolder(String path) {
		File folder = new File(path);
		if (!folder.exists()) {
			folder.mkdir();           
		}
	}

	/**
	 * Rewrites the metadata with no GPS data and with the heading already in the file's XMP; when
	 * that heading is missing, readXmpHeadingDegree gives -1, so -1 is written as
	 * PoseHeadingDegrees.
	 */
	public static void addXmpToFile(File file) throws IOException, XMPException {
		addXmpToFile(file, null, readXmpHeadingDegree(file));
	}

	/**
	 * Returns -1 as a marker when the property is absent, is not a number, or the XMP cannot be
	 * read; e.g. "87.5" gives 87.5f and "abc" gives -1.
	 */
	public static float readXmpHeadingDegree(File file) {
		final XMPMeta meta = XmpUtil.extractOrCreateXMPMeta(file.getAbsolutePath());
		try {
			final XMPProperty property = meta.getProperty("http://ns.google.com/photos/1.0/panorama/", "PoseHeadingDegrees");
			if (property == null) {
				return -1f;
			} else {
				try {
					return Float.valueOf(property.getValue());
				} catch (NumberFormatException e) {
					//pass
				}
			}
		} catch (XMPException e) {
			e.printStackTrace();
		}
		return -1f;
	}

	/**
	 * Returns null unless both coordinates are present, and reads them as signed decimal degrees.
	 * Only XMPException is caught, so a non-numeric value throws NumberFormatException to the
	 * caller.
	 */
	public static Location readXmpLocation(File file) {
		final XMPMeta meta = XmpUtil.extractOrCreateXMPMeta(file.getAbsolutePath());
		try {
			Location location = null;
			final XMPProperty longP = meta.getProperty("http://ns.google.com/photos/1.0/panorama/", "GpsLongitude");
			final XMPProperty latP = meta.getProperty("http://ns.google.com/photos/1.0/panorama/", "GpsLatitude");
			location = new Location("iOSXmp");
			if(longP==null || latP == null || latP.getValue()== null || longP.getValue() == null) {
				return null;
			} else {
				location.setLatitude(Double.valueOf(latP.getValue()));
				location.setLongitude(Double.valueOf(longP.getValue()));
				return location;
			}
		} catch (XMPException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * EXIF is saved first, and only then is XMP read from the path and written back, so the XMP
	 * step sees the file as saveAttributes left it. The GPS, heading and date EXIF tags are set
	 * only when location is non-null, while make and model are always set. An IOException from
	 * ExifInterface stops the method before any XMP is written.
	 */
	public static void addXmpToFile(File file, Location location, float heading) throws IOException, XMPException {
		// Try to use ExifInterface.
		ExifInterface exif = new ExifInterface(file.getCanonicalPath());
		exif.setAttribute(ExifInterface.TAG_MAKE, "Ricoh");
		exif.setAttribute(ExifInterface.TAG_MODEL, "Ricoh Theta S");
		if (location != null) {
			// Add gps info.
			Log.d("fileUtil", "lat:" + location.getLatitude()+", long:" + location.getLongitude());
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE,
					GPS.convert(location.getLatitude()));
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF,
					GPS.latitudeRef(location.getLatitude()));

			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE,
					GPS.convert(location.getLongitude()));
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF,
					GPS.longitudeRef(location.getLongitude()));

			// Add heading.
			exif.setAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION_REF, String.valueOf(heading));

			final Long timestamp = System.currentTimeMillis();
			// Formatted in the default time zone; getCreateDateFromFile parses the value with the
			// same pattern.
			String dateTime = new SimpleDateFormat(
					"yyyy:MM:dd HH:mm:ss").format(new Date(timestamp));
			exif.setAttribute(ExifInterface.TAG_DATETIME, dateTime);

			com.mineTro.vrcameraphone.utils.Log.d(
					"addXmpToFile.exif\n" +
							"TAG_GPS_LATITUDE:%s\n"+
							"TAG_GPS_LATITUDE_REF:%s\n"+
							"TAG_GPS_LONGITUDE:%s\n"+
							"TAG_GPS_LONGITUDE_REF:%s\n"+
							"TAG_GPS_IMG_DIRECTION_REF:%s\n"+
							"TAG_DATETIME:%s\n",
					GPS.convert(location.getLatitude()),
					GPS.latitudeRef(location.getLatitude()),
					GPS.convert(location.getLongitude()),
					GPS.longitudeRef(location.getLongitude()),
					String.valueOf(heading),
					dateTime);
		}

		try {
			// ExifInterface throws UnsupportedOperationException for formats it cannot write, and
			// those files still get the XMP below.
			exif.saveAttributes();
		} catch (UnsupportedOperationException e) {
			Log.e("Exception", "e = " + e.toString());
			// fall back to xmp write only
		}

		// XMP panorama metadata tagging
		final String path = file.getAbsolutePath();
		final int width = ImageProcessUtil.getImgWidth(path);
		final int height = ImageProcessUtil.getImgHeight(path);

		final XMPMeta meta = XmpUtil.extractOrCreateXMPMeta(path);

		meta.setProperty("http://ns.google.com/photos/1.0/panorama/", "XMPToolkit", "mineTro fisheye lens");
		meta.setProperty("http://ns.google.com/photos/1.0/panorama/", "ProjectionType", "equirectangular");
		meta.setProperty("http://ns.google.com/photos/1.0/panorama/", "UsePanoramaViewer", "True");

		// The crop size equals the full panorama size and the origin is 0,0, so the whole image is
		// declared as an uncropped equirectangular panorama.
		meta.setPropertyInteger("http://ns.google.com/photos/1.0/panorama/", "CroppedAreaImageWidthPixels", width);
		meta.setPropertyInteger("http://ns.google.com/photos/1.0/panorama/", "CroppedAreaImageHeightPixels", height);
		meta.setPropertyInteger("http://ns.google.com/photos/1.0/panorama/", "FullPanoWidthPixels", width);
		meta.setPropertyInteger("http://ns.google.com/photos/1.0/panorama/", "FullPanoHeightPixels", height);
		meta.setPropertyInteger("http://ns.google.com/photos/1.0/panorama/", "CroppedAreaLeftPixels", 0);
		meta.setPropertyInteger("http://ns.google.com/photos/1.0/panorama/", "CroppedAreaTopPixels", 0);
		// Add heading and 0 pitch, roll to xmp.
		meta.setPropertyDouble("http://ns.google.com/photos/1.0/panorama/", "PoseHeadingDegrees", heading);
		meta.setPropertyInteger("http://ns.google.com/photos/1.0/panorama/", "PosePitchDegrees", 0);
		meta.setPropertyInteger("http://ns.google.com/photos/1.0/panorama/", "PoseRollDegrees", 0);

		XmpUtil.writeXMPMeta(path, meta);

	}

	/**
	 * Writes the same XMP block as addXmpToFile, but takes the heading from getHeadingFromFile and
	 * writes no EXIF.
	 */
	public static void addExifHeadingToXMP(File file) throws IOException, XMPException {
		float heading = getHeadingFromFile(file);

		final String path = file.getAbsolutePath();
		final int width = ImageProcessUtil.getImgWidth(path);
		final int height = ImageProcessUtil.getImgHeight(path);

		final XMPMeta meta = XmpUtil.extractOrCreateXMPMeta(path);

		meta.setProperty("http://ns.google.com/photos/1.0/panorama/", "XMPToolkit", "mineTro fisheye lens");
		meta.setProperty("http://ns.google.com/photos/1.0/panorama/", "ProjectionType", "equirectangular");
		meta.setProperty("http://ns.google.com/photos/1.0/panorama/", "UsePanoramaViewer", "True");

		meta.setPropertyInteger("http://ns.google.com/photos/1.0/panorama/", "CroppedAreaImageWidthPixels", width);
		meta.setPropertyInteger("http://ns.google.com/photos/1.0/panorama/", "CroppedAreaImageHeightPixels", height);
		meta.setPropertyInteger("http://ns.google.com/photos/1.0/panorama/", "FullPanoWidthPixels", width);
		meta.setPropertyInteger("http://ns.google.com/photos/1.0/panorama/", "FullPanoHeightPixels", height);
		meta.setPropertyInteger("http://ns.google.com/photos/1.0/panorama/", "CroppedAreaLeftPixels", 0);
		meta.setPropertyInteger("http://ns.google.com/photos/1.0/panorama/", "CroppedAreaTopPixels", 0);
		// Add heading and 0 pitch, roll to xmp.
		meta.setPropertyLong("http://ns.google.com/photos/1.0/panorama/", "PoseHeadingDegrees", (long)heading);
		meta.setPropertyInteger("http://ns.google.com/photos/1.0/panorama/", "PosePitchDegrees", 0);
		meta.setPropertyInteger("http://ns.google.com/photos/1.0/panorama/", "PoseRollDegrees", 0);

		XmpUtil.writeXMPMeta(path, meta);

		com.mineTro.vrcameraphone.utils.Log.d(
				"addExifHeadingToXMP.exif\n" +
						"XMPToolkit:%s\n"+
						"ProjectionType:%s\n"+
						"UsePanoramaViewer:%s\n"+
						"CroppedAreaImageWidthPixels:%s\n"+
						"CroppedAreaImageHeightPixels:%s\n"+
						"FullPanoWidthPixels:%s\n"+
						"FullPanoHeightPixels:%s\n"+
						"CroppedAreaLeftPixels:%s\n"+
						"CroppedAreaTopPixels:%s\n"+
						"PoseHeadingDegrees:%s\n"+
						"PosePitchDegrees:%s\n"+
						"PoseRollDegrees:%s\n",
				"mineTro fisheye lens",
				"equirectangular",
				"True",
				width,
				height,
				width,
				height,
				0,
				0,
				(long)heading,
				0,
				0);

	}


	/**
	 * Never returns null; a coordinate whose tag is missing becomes 0.
	 */
	public static Location getLocationFromFile(File file) throws IOException {
		ExifInterface exif = new ExifInterface(file.getCanonicalPath());
		Location location;
		String latValue = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
		String latRef = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
		String lngValue = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
		String lngRef = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);

		double lat = 0, lng = 0;
		// The sign comes from the ref: "N" keeps the value positive, no value gives 0, and any
		// other case negates it, including "S" and a missing ref with a value present.
		if(latRef != null && latRef.equals("N")) {
			lat = GPS.convertToDegree(latValue);
		} else if(latValue == null) {
			lat = 0;
		} else {
			lat = 0 - GPS.convertToDegree(latValue);
		}
		// Longitude follows the same pattern: "E" is positive, a value with any other ref or no
		// ref is negative, and no value leaves 0.
		if(lngRef!=null && lngRef.equals("E")) {
			lng = GPS.convertToDegree(lngValue);
		} else if(lngValue != null) {
			lng = 0 - GPS.convertToDegree(lngValue);
		}

		// make it five decimals, e.g. from 25.043934 to 25.04393
		DecimalFormat df = (DecimalFormat)NumberFormat.getNumberInstance(java.util.Locale.US);
		df.applyPattern("#.#####");
		location = new Location("vrcam");
		location.setLatitude(Double.valueOf(df.format(lat)));
		location.setLongitude(Double.valueOf(df.format(lng)));

		return location;
	}

	/**
	 * Without the EXIF tag, the XMP heading is returned (0 when that is missing too); a tag that is
	 * not a number gives 0.
	 */
	public static float getHeadingFromFile(File file) throws IOException {
		ExifInterface exif = new ExifInterface(file.getCanonicalPath());
		Float heading = 0f;
		String value = exif.getAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION_REF);
		if (value == null) {
			return Math.max(readXmpHeadingDegree(file), 0f);
		}
		try {
			// e.g. "87.5" gives 87.5f, while a non-numeric value leaves the 0 set above.
			heading = Float.parseFloat(value);
		} catch (NumberFormatException e) {
		}
		return heading;
	}

	/**
	 * Returns seconds since the epoch, or -1 when the tag is absent. The text is parsed in the
	 * default time zone, so it matches what addXmpToFile wrote under the same device settings. A
	 * malformed value throws ParseException.
	 */
	public static long getCreateDateFromFile(File file) throws IOException, ParseException {
		ExifInterface exif = new ExifInterface(file.getCanonicalPath());
		String value = exif.getAttribute(ExifInterface.TAG_DATETIME);
		if (value == null) {
			return -1;
		}
		SimpleDateFormat df = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault());
		Date date = df.parse(value);
		// Integer division drops the milliseconds, e.g. 1500 ms gives 1.
		long seconds = date.getTime() / 1000;

		return seconds;
	}

	/**
	 * The subfolders are created only when the building folder itself is missing; an existing
	 * building folder without them is left as it is. mkdir also needs Globals.SECOND_FOLDER to
	 * exist already.
	 */
	public static void checkBuildingFolderExists(String buildingFolder) {
		File d = new File(buildingFolder);
		if (!d.exists()) {
			d.mkdir();
			d = new File(buildingFolder + "/" + "HighQuality" + "/" );
			File d2 = new File(buildingFolder + "/" + "LowQuality" + "/" );
			d.mkdir();
			d2.mkdir();
		}
	}

	/**
	 * Returns true only when no panorama image is pending and the logo is not pending. As a side
	 * effect it creates the building folders through checkBuildingFolderExists.
	 */
	public static boolean getBuildingDownloadedStatus(BuildingsData buildingData, List<PanoramasData> panoramaData) {
		BaseApplication applicationContext = (BaseApplication) BaseApplication.getAppContext();
		String buildingId = buildingData.getObjectId();
		List<String> undownloadFileList = new ArrayList<>();

		String buildingFolder = Globals.SECOND_FOLDER + buildingId;
		// only the high quality folder is checked
		String highQualityFolder = buildingFolder + "/" + "HighQuality";
		checkBuildingFolderExists(buildingFolder);

		for (int i = 0; i < panoramaData.size(); i++) {
			String panoramaId = panoramaData.get(i).getObjectId();
			String imageURL = panoramaData.get(i).getMobileUrl();
			String fileName = panoramaId + ".jpg";
			String localURL = applicationContext.getDataFromDb(panoramaId + "_hiResPanoUrl", "");

			// An image is pending when its remote URL is non-empty and differs from the URL
			// recorded under its key, or when its file is missing. A panorama with an empty URL
			// but no file therefore still counts; e.g. three panoramas with one missing file make
			// the method return false.
			Boolean needToDownloadImage = imageURL != null
					&& !"".equals(imageURL)
					&& !localURL.equals(imageURL);

			Boolean fileExists = (new File(highQualityFolder + "/" + fileName)).exists();

			if (needToDownloadImage || !fileExists) {
				undownloadFileList.add( highQualityFolder + "/" + fileName);
			}
		}

		String logoFileName = buildingId + "_logo" + ".jpg";
		String logoFilePath = buildingFolder + "/" + logoFileName;
		String remoteURL = buildingData.getLogo();
		String localURL = applicationContext.getDataFromDb(buildingId + "_logoUrl", "");

		// the logo path stays set only when the logo still needs to be downloaded
		if (remoteURL == null || "".equals(remoteURL) || localURL.equals(remoteURL)) {
			logoFilePath = "";
		}

		// Only the size of the list is used; the collected paths are not returned.
		return undownloadFileList.size() <= 0 && logoFilePath.equals("");
	}

	/**
	 * Runs the same check as getBuildingDownloadedStatus on the _raw.jpg files and the _rawPanoUrl
	 * key, and leaves out the logo.
	 */
	public static boolean getBuildingRawDownloadedStatus(BuildingsData buildingData, List<PanoramasData> panoramaData) {
		BaseApplication applicationContext = (BaseApplication) BaseApplication.getAppContext();
		String buildingId = buildingData.getObjectId();
		List<String> undownloadFileList = new ArrayList<>();

		String buildingFolder = Globals.SECOND_FOLDER + buildingId;
		// only the high quality folder is checked
		String highQualityFolder = buildingFolder + "/" + "HighQuality";
		checkBuildingFolderExists(buildingFolder);

		for (int i = 0; i < panoramaData.size(); i++) {
			String panoramaId = panoramaData.get(i).getObjectId();
			String imageURL = panoramaData.get(i).getRawUrl();
			// A non-empty adjusted raw URL takes precedence over the raw URL, so a change to the
			// adjusted URL alone marks the panorama pending.
			if (panoramaData.get(i).getAdjustedRawUrl() != null && !panoramaData.get(i).getAdjustedRawUrl().equals("")) {
				imageURL = panoramaData.get(i).getAdjustedRawUrl();
			}
			String fileName = panoramaId + "_raw.jpg";
			String localURL = applicationContext.getDataFromDb(panoramaId + "_rawPanoUrl", "");

			Boolean needToDownloadImage = imageURL != null
					&& !"".equals(imageURL)
					&& !localURL.equals(imageURL);

			Boolean fileExists = (new File(highQualityFolder + "/" + fileName)).exists();

			if (needToDownloadImage || !fileExists) {
				undownloadFileList.add( highQualityFolder + "/" + fileName);
			}
		}

		Log.d("FileUtils", "rawUndownloadFileList size: " + undownloadFileList.size());
		if (undownloadFileList.size() <= 0) {
			Log.d("FileUtils", "-------------judge : true");
			return true;
		}
		Log.d("FileUtils", "-------------judge : false");
		return false;
	}

	/**
	 * Counts the same pending images as getBuildingDownloadedStatus plus 1 for a pending logo;
	 * e.g. five panoramas of which two are pending, plus a changed logo URL, give 3. A result of 0
	 * matches a true result there.
	 */
	public static Integer getBuildingUnDownloadedCount(BuildingsData buildingData, List<PanoramasData> panoramaData) {
		BaseApplication applicationContext = (BaseApplication) BaseApplication.getAppContext();
		String buildingId = buildingData.getObjectId();
		List<String> undownloadFileList = new ArrayList<>();

		String buildingFolder = Globals.SECOND_FOLDER + buildingId;
		checkBuildingFolderExists(buildingFolder);

		for (int i = 0; i < panoramaData.size(); i++) {
			String panoramaId = panoramaData.get(i).getObjectId();
			String imageURL = panoramaData.get(i).getMobileUrl();
			String highQualityFolder = buildingFolder + "/" + "HighQuality";

			String fileName = panoramaId + ".jpg";
			String localURL = applicationContext.getDataFromDb(panoramaId + "_hiResPanoUrl", "");

			Boolean needToDownloadImage = imageURL != null
					&& !"".equals(imageURL)
					&& !localURL.equals(imageURL);

			Boolean fileExists = (new File(highQualityFolder + "/" + fileName)).exists();

			if (needToDownloadImage || !fileExists) {
				undownloadFileList.add( highQualityFolder + "/" + fileName);
			}
		}

		Integer logoFile = 0;
		String remoteURL = buildingData.getLogo();
		String localURL = applicationContext.getDataFromDb(buildingId + "_logoUrl", "");

		if (remoteURL != null && !"".equals(remoteURL) && !localURL.equals(remoteURL)) {
			logoFile = 1;
		}

		return (undownloadFileList.size() + logoFile);
	}

	/**
	 * Counts pending _raw.jpg files using the raw URL only. Unlike getBuildingRawDownloadedStatus
	 * it does not consult the adjusted raw URL, so when that URL is set the two methods can
	 * disagree.
	 */
	public static Integer getBuildingRawUnDownloadedCount(BuildingsData buildingData, List<PanoramasData> panoramaData) {
		BaseApplication applicationContext = (BaseApplication) BaseApplication.getAppContext();
		String buildingId = buildingData.getObjectId();

		List<String> rawUndownloadFileList = new ArrayList<>();

		String buildingFolder = Globals.SECOND_FOLDER + buildingId;
		checkBuildingFolderExists(buildingFolder);

		for (int i = 0; i < panoramaData.size(); i++) {
			String panoramaId = panoramaData.get(i).getObjectId();
			String rawImageURL = panoramaData.get(i).getRawUrl();
			String highQualityFolder = buildingFolder + "/" + "HighQuality";
			String rawFileName = panoramaId + "_raw.jpg";
			String localRawURL = applicationContext.getDataFromDb(panoramaId + "_rawPanoUrl", "");

			Boolean needToDownloadRawImage = rawImageURL != null
					&& !"".equals(rawImageURL)
					&& !localRawURL.equals(rawImageURL);
			Boolean rawFileExists = (new File(highQualityFolder + "/" + rawFileName)).exists();

			if (needToDownloadRawImage || !rawFileExists) {
				rawUndownloadFileList.add( highQualityFolder + "/" + rawFileName);
			}
		}

		Log.d("FileUtils", "----------------------------------getBuildingRawUnDownloadedCount : ");
		Log.d("FileUtils", "rawUndownloadFileList size: " + rawUndownloadFileList.size());
		return rawUndownloadFileList.size() ;
	}

	/**
	 * Deletes children first because File.delete fails on a non-empty directory; the results of
	 * the deletions are ignored.
	 */
	public static void deleteRecursive(Context context, File fileOrDirectory) {

		if (fileOrDirectory == null || !fileOrDirectory.exists()) {
			return;
		}


		if (fileOrDirectory.isDirectory()) {
			// listFiles returns null on an I/O error, and that case is skipped.
			if (fileOrDirectory.listFiles() != null) {
				for (File child : fileOrDirectory.listFiles()) {
					deleteRecursive(context, child);
				}
			}
		}
		fileOrDirectory.delete();

		// After deletion, for entries whose name contains ".jpg", the MediaStore image row whose
		// DATA column equals the path is removed too, so that galleries stop listing the image.
		if (!fileOrDirectory.isDirectory() && fileOrDirectory.getName().contains(".jpg")) {
			context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,MediaStore.Images.Media.DATA+"=?",
					new String[] {fileOrDirectory.toString()});
		}
	}

	/**
	 * Deletes depth-first like the Context overload, but without any MediaStore updates.
	 */
	public static void deleteRecursive(File fileOrDirectory) {

		if (fileOrDirectory == null || !fileOrDirectory.exists()) {
			return;
		}

		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles()) {
				deleteRecursive(child);
			}
		}

		fileOrDirectory.delete();
	}

	/**
	 * split takes a regex, but "/files" has no special characters and so matches literally. The
	 * text between the first and second "/files" is returned, e.g. "/data/app/files/a/b.jpg" gives
	 * "/a/b.jpg". The result is null when there is no "/files" or nothing follows it, because
	 * split drops trailing empty strings: "/data/app/files" gives null.
	 */
	public static String getRelativeFilePath(String filePath) {
		String[] a = filePath.split("/files");
		String relFilePath = null;
		if (a.length > 1) {
			relFilePath = a[1];
		}
		Log.d("fileUtil", "relFilePath = " + relFilePath);
		return relFilePath;
	}

	/**
	 * Returns whether path itself was deleted; a missing path returns path.delete(), which is
	 * false. Every plain file, not only images, also has its MediaStore row removed when context
	 * and its resolver are non-null. The results for subdirectories are ignored.
	 */
	public static boolean deleteDirectory(Context context, File path) {
		if (path.exists()) {
			File[] files = path.listFiles();
			if (files == null) {
				return true;
			}
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(context, files[i]);
				} else {
					files[i].delete();
					if (context != null && context.getContentResolver() != null) {
						context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,MediaStore.Images.Media.DATA+"=?",
								new String[] {files[i].toString()});
					}
				}
			}
		}
		return (path.delete());
	}

	/**
	 * Checks only top-level entries, by bare name, e.g. "p1.jpg" must appear exactly in
	 * serverFileList to be kept. An unlisted directory is deleted only if it is empty, because
	 * File.delete does not recurse; the results are ignored.
	 */
	public static void deleteNotExistInListFile(String buildingDir, List<String> serverFileList) {
		File buildingFolder = new File(buildingDir);

		File[] files = buildingFolder.listFiles();
		if (files != null) {
			for(int i = 0; i < files.length; i++) {
				String fileName = files[i].getName();
				Log.d("FileUtils", "deleteNotExistInListFile, fileName: " + fileName);
				if (!serverFileList.contains(fileName)) {
					files[i].delete();
				}
			}
		}

	}

	// copy file from src to dst
	public static void copyFile(File src, File dst) throws IOException {
		// FileOutputStream truncates an existing dst. The nested finally blocks close out and then
		// in even when the copy throws, and the exception still reaches the caller.
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;
				// A file stream read with a non-empty buffer returns -1 at end of file rather than
				// 0, so the > 0 test ends the loop there.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * The source is deleted only after the copy completes. On IOException the source is kept, a
	 * partially written dst may remain, and the exception is only printed.
	 */
	public static void moveFile(File src, File dst) {

		try {
			FileUtils.copyFile(src, dst);
			src.delete();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Both folder names are appended to Globals.ROOT_FOLDER, and only the direct entries of the
	 * old folder are moved.
	 */
	public static void moveFloderFiles(String oldFolder, String newFloder){
		File destinationDir = new File(Globals.ROOT_FOLDER + newFloder);
		if (!destinationDir.exists()) {
			destinationDir.mkdirs();
		}
		File folder = new File(Globals.ROOT_FOLDER + oldFolder);
		if (!folder.exists() || !folder.isDirectory()) {
			return;
		}

		for (final File fileEntry : folder.listFiles()) {
			final String originalAbsolutePath = fileEntry.getAbsolutePath();
			// String.replace swaps every occurrence of oldFolder in the absolute path, not just
			// the folder segment, so oldFolder's text must appear nowhere else in the path for the
			// target to land in the new folder.
			final String newAbsolutePath = originalAbsolutePath.replace(oldFolder, newFloder);
			final File newFile = new File(newAbsolutePath);
			try {
				// createNewFile returns false when the target already exists; such entries are
				// skipped and their source files stay in place.
				if (newFile.createNewFile()) {
					FileUtils.moveFile(fileEntry, newFile);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			com.mineTro.vrcameraphone.utils.Log.d(originalAbsolutePath + " -> " + newAbsolutePath);
		}
	}

	/**
	 * Writes in to filename only when the file does not exist yet. In either case in is closed
	 * here, so callers must not reuse it. I/O errors are printed, not thrown.
	 */
	public static void readInputStream(String filename, final InputStream in) {
		File file = new File(filename);
		try {
			// if file doesn't exists, then create it
			if (!file.exists()) {
				FileOutputStream fos = new FileOutputStream(file);
				// written turns true only after every byte has been written and flushed, so a
				// failed copy makes the inner finally delete the partial file.
				boolean written = false;
				try {
					// a zero-length buffer would make read() return 0 forever
					byte[] buffer = new byte[Math.max(in.available(), 1024)];

					int length;
					while( (length = in.read(buffer)) != -1) {
						fos.write(buffer, 0, length);
					}
					fos.flush();
					written = true;
				} finally {
					try {
						fos.close();
					} finally {
						if (!written) {
							file.delete();
						}
					}
				}

			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * An asset path with children is treated as a folder and mirrored recursively; any other path
	 * is opened as a file. An empty asset folder also lists nothing, so it takes the file branch,
	 * and the failure to open it is printed. Each recursive call catches its own exceptions, so
	 * one failing entry does not stop its siblings.
	 */
	public static void copyFilesFromAssets(Context context, String assetPath, String targetPath) {
		try {
			String[] fileList = context.getAssets().list(assetPath);
			if (fileList.length > 0) {
				// This is a folder
				File file = new File(targetPath);
				file.mkdirs();
				for (String filename : fileList) {
					copyFilesFromAssets(context, assetPath + "/" + filename, targetPath + "/" + filename);
				}
			} else {
				// try-with-resources closes both streams in reverse order, even when the copy
				// fails.
				try (InputStream in = context.getAssets().open(assetPath);
					 FileOutputStream out = new FileOutputStream(new File(targetPath))) {
					// Transfer bytes from in to out
					byte[] buf = new byte[1024];
					int len;
					while ((len = in.read(buf)) != -1) {
						out.write(buf, 0, len);
					}
					out.flush();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
