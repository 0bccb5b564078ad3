/*
 * Downloads a building's panorama images, and in one method its logo, into local folders, then
 * blocks the caller until the asynchronous callbacks settle. Each public method first takes the
 * expected number of downloads from FileUtils. It then fetches every file whose remote URL differs
 * from the URL recorded in the app database, or whose local file is missing, through OkHttpHelper.
 * Success callbacks raise a counter, record the URL and call a judge method. That method counts
 * down the shared one-count latch once the successes reach the expected number, and any error
 * counts it down at once with result false. A CountDownLatch cannot be reset, so each instance
 * serves a single download call.
 */
package com.mineTro.vrcameraphone.helpers;

import android.content.Context;
import android.util.Log;

import com.adobe.internal.xmp.XMPException;
import com.mineTro.vrcameraphone.applications.BaseApplication;
import com.mineTro.vrcameraphone.model.firebase.BuildingsData;
import com.mineTro.vrcameraphone.model.firebase.PanoramasData;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import okhttp3.Call;

public class DownloadHelper {

    //判断是否回成功回调的总量完成，如果完成即把lock解锁
    final CountDownLatch downloadLatch = new CountDownLatch(1);

    /**
     * Passed on to each OkHttpHelper that a download call creates.
     */
    Context mContext;

    /**
     * The map returned to callers: "result" holds "true" or "false" as text and "content" holds a
     * finish message or the exception text.
     */
    HashMap<String,String> jobFinishMap;
    Integer rawSucDownloadCount;
    Integer hiResSucDownloadCount;
    Integer lowResSucDownloadCount;
    Integer logoSucDownloadCount;
    /**
     * Expected number of successful downloads, set at the start of each public method and compared
     * by the judge methods.
     */
    Integer unDownloadFileCount;

    public DownloadHelper(Context context) {
        mContext = context;

        // The counters are boxed Integers, so they start at 0 to keep later += unboxing from
        // failing on null.
        rawSucDownloadCount = 0;
        hiResSucDownloadCount = 0;
        lowResSucDownloadCount = 0;
        logoSucDownloadCount = 0;
        unDownloadFileCount = 0;


        jobFinishMap = new HashMap<>();
        jobFinishMap.put("result","false");
        jobFinishMap.put("content", "");
    }



    public Map<String,String> downloadRawPhoto(String buildingsFolderPath, final BuildingsData building, List<PanoramasData> panoramaList) throws InterruptedException {

        // The application object supplies getDataFromDb and setDataToDb, which record which URL
        // each local file came from.
        BaseApplication baseApplication = (BaseApplication) BaseApplication.getAppContext();

        unDownloadFileCount = FileUtils.getBuildingRawUnDownloadedCount(building, panoramaList);
        Log.d("DownloadHelper","--------------------------unDownloadRawFileCount: "+ unDownloadFileCount);

        OkHttpHelper okHttpHelper = new OkHttpHelper(mContext);

        //用來清除不需要多餘的檔案
        List<String> unNeedRemoveFileNameList = new ArrayList<String>();

        // The IDs are appended with no separator, so buildingsFolderPath must end with one, for
        // example "/data/buildings/" plus "abc" gives "/data/buildings/abc".
        String buildingFolderPath = buildingsFolderPath + building.getObjectId();//得到存放本building的資料夾路徑
        String rawPhotoFolderPath = buildingFolderPath + "/HighQuality"; //得到存放本building的無損照片的資料夾路徑

        FileUtils.checkBuildingFolderExists(buildingFolderPath);

        //download all raw photos
        for (int i = 0; i < panoramaList.size(); i++) {
            final String panoId = panoramaList.get(i).getObjectId();
            final String panoRawPhotoUrl = panoramaList.get(i).getRawUrl();
            final String panoFileName = panoId + "_raw.jpg";

            String localPanoUrl = baseApplication.getDataFromDb(panoId + "_rawPanoUrl", "");  //從local取出db 得知現在的 rawPanoUrl
            // The stored URL defaults to "", so a panorama seen for the first time with a
            // non-empty raw URL counts as new; an empty or null remote URL never does.
            final Boolean isNewImage = (panoRawPhotoUrl != null && !"".equals(panoRawPhotoUrl) && !localPanoUrl.equals(panoRawPhotoUrl)) ? true : false;

            File hiResFile = new File(rawPhotoFolderPath + "/" + panoFileName);   //為哪個 pano.jpg 文件拼裝路徑
            // Every pano's raw and hi-res names are listed, downloaded or not, so the cleanup below
            // keeps both kinds and removes other files in the folder.
            unNeedRemoveFileNameList.add(panoFileName);
            unNeedRemoveFileNameList.add(panoId + ".jpg");

            Boolean hiResFileExists = hiResFile.exists();   //去判斷該 pano.jgp 是否已在目標位置 true 是   false否代表要下載

            //如果地端的db裡面沒有紀錄到rawDweMobileUrl代表是新的圖片所以還是要執行下載，圖片存在但是圖片網址要更新也要執行
            if(isNewImage || !hiResFileExists) {
                okHttpHelper.download(panoRawPhotoUrl, rawPhotoFolderPath, panoFileName, new FileCallBack("", ""){

                    @Override
                    public void inProgress(float progress, long total) {
                        super.inProgress(progress);
                    }

                    @Override   //下載失敗回調函數
                    public void onError(Call call, Exception e) {


                        Log.d("DownloadHelper", "download raw fail: "+e.toString());

                        // An error releases the latch right away, so await returns while other
                        // downloads may still be running, and their later callbacks can still
                        // change the counters and this map.
                        jobFinishMap.put("result","false");
                        jobFinishMap.put("content",e.toString());
                        downloadLatch.countDown();
                    }

                    @Override   //下載成功回調函數
                    public void onResponse(File file) {

                        // XMP failures are only printed; the file still counts as a success below.
                        try {
                            FileUtils.addXmpToFile(file);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (XMPException e) {
                            e.printStackTrace();
                        }

                        Log.d("DownloadHelper", "download raw success: "+file.toString());

                        // The counter rises before the check, so the last success is the one that
                        // reaches the expected count.
                        rawSucDownloadCount+=1;

                        //下載完成在本地端db紀錄哪個 panoId 的 pano_url 是啥
                        baseApplication.setDataToDb(panoId+"_rawPanoUrl", panoRawPhotoUrl);

                        judgeRawDownloadResult();

                    }
                });

            } else {
                // An up-to-date file adds nothing to the counter; this call only releases the
                // latch when the expected count already equals the successes, for example when
                // nothing needs downloading.
                judgeRawDownloadResult();
            }
        }

        //清除非這次所需的檔案
        FileUtils.deleteNotExistInListFile(rawPhotoFolderPath, unNeedRemoveFileNameList);

        // With no panoramas the loop never calls the judge method, so this call is what lets a
        // zero expected count release the latch instead of leaving await blocked.
        if (panoramaList.isEmpty()) {
            judgeRawDownloadResult();
        }

        // Blocks the calling thread until a success check or an error counts the latch down.
        downloadLatch.await();

        // Returns the helper's own map, not a copy.
        return jobFinishMap;
    }

    /**
     * 下載 building 的全景圖與 logo，並等待所有下載結束
     * @param buildingsFolderPath 存放 building 資料夾的上層路徑
     * @param building building 資訊
     * @param panoramaList 該 building 的全景圖列表
     * @return result 與 content 的下載結果
     */
    public Map<String,String> download(String buildingsFolderPath, final BuildingsData building, List<PanoramasData> panoramaList) throws InterruptedException {

        BaseApplication baseApplication = (BaseApplication) BaseApplication.getAppContext();

        // The judge method compares this count with hi-res plus logo successes, so the count must
        // cover both kinds.
        unDownloadFileCount = FileUtils.getBuildingUnDownloadedCount(building, panoramaList);
        Log.d("DownloadHelper","--------------------------unDownloadFileCount: "+ unDownloadFileCount);

        OkHttpHelper okHttpHelper = new OkHttpHelper(mContext);

        //用來清除不需要多餘的檔案
        List<String> unNeedRemoveFileNameList = new ArrayList<String>();

        final String buildingId = building.getObjectId();
        String buildingFolderPath = buildingsFolderPath + buildingId;//得到存放本building的資料夾路徑
        String hiResPhotoFolderPath = buildingFolderPath + "/HighQuality"; //得到存放本building的hiResPotho的資料夾路徑

        FileUtils.checkBuildingFolderExists(buildingFolderPath);

        //download all pano's url except lowResUrl
        for (int i = 0; i < panoramaList.size(); i++) {
            //得到該 pano 的 id
            final String panoId = panoramaList.get(i).getObjectId();
            final String panoHiResPhotoUrl = panoramaList.get(i).getMobileUrl();
            final String panoFileName = panoId + ".jpg";
            // Kept under a key apart from the raw key, so the raw and hi-res versions of a
            // panorama track their URLs separately.
            String localPanoUrl = baseApplication.getDataFromDb(panoId + "_hiResPanoUrl", "");  //從local取出db 得知現在的 hiResPanoUrl
            //如果地端db沒有值可以比較代表是新的task download(等同需要下載) 或是cloud上的mobileUrl發生改變，也代表需要下載
            final Boolean isNewImage = (panoHiResPhotoUrl != null && !"".equals(panoHiResPhotoUrl) && !localPanoUrl.equals(panoHiResPhotoUrl)) ? true : false;

            File hiResFile = new File(hiResPhotoFolderPath + "/" + panoFileName);   //為哪個 pano.jpg 文件拼裝路徑
            // The raw file name is kept too, so this cleanup never removes files written by
            // downloadRawPhoto.
            unNeedRemoveFileNameList.add(panoFileName);
            unNeedRemoveFileNameList.add(panoId + "_raw.jpg");

            Boolean hiFileExists = hiResFile.exists();   //去判斷該 pano.jgp 是否已在目標位置 true 是   false否代表要下載

            //如果地端的db裡面沒有紀錄到mobileUrl代表是新的圖片所以還是要執行下載，圖片存在但是圖片網址要更新也要執行
            if(isNewImage || !hiFileExists) {
                okHttpHelper.download(panoHiResPhotoUrl, hiResPhotoFolderPath, panoFileName, new FileCallBack("", "") {

                    @Override
                    public void inProgress(float progress, long total) {
                        super.inProgress(progress);

                    }

                    @Override   //下载失败回调函数
                    public void onError(Call call, Exception e) {

                        Log.d("DownloadHelper", "download hiRes fail: " + e.toString());

                        jobFinishMap.put("result","false");
                        jobFinishMap.put("content",e.toString());
                        downloadLatch.countDown();
                    }

                    @Override   //下载成功回调函数
                    public void onResponse(File file) {

                        try {
                            FileUtils.addXmpToFile(file);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (XMPException e) {
                            e.printStackTrace();
                        }

                        Log.d("DownloadHelper", "download hiRes success: " + file.toString());

                        hiResSucDownloadCount += 1;

                        //下載完成在本地端db紀錄哪個 panoId 的 pano_url 是啥
                        baseApplication.setDataToDb(panoId + "_hiResPanoUrl", panoHiResPhotoUrl);

                        judgeDownloadResult();

                    }
                });

            } else {
                judgeDownloadResult();
            }
        }

        //清除不需要的檔案
        FileUtils.deleteNotExistInListFile(hiResPhotoFolderPath, unNeedRemoveFileNameList);

        // The logo goes into the building folder, not HighQuality, so the cleanup above never
        // removes it.
        String logoFileName = buildingId+"_logo.jpg";
        String notFilterLogoUrl = building.getLogo();
        String finalLogoUrl = baseApplication.getDataFromDb(buildingId + "_logoUrl", "");//從local取出db 得知現在的 logoUrl
        // Unlike the panoramas, the logo is fetched only when its URL changed; whether the file
        // exists on disk is not checked.
        if(notFilterLogoUrl != null && !notFilterLogoUrl.equals("") && !finalLogoUrl.equals(notFilterLogoUrl)) {
            // notFilterLogoUrl is used inside the callback, so it must stay effectively final.
            okHttpHelper.download(notFilterLogoUrl, buildingFolderPath, logoFileName, new FileCallBack("", "") {

                @Override
                public void inProgress(float progress, long total) {
                    super.inProgress(progress);

                }

                @Override   //下载失败回调函数
                public void onError(Call call, Exception e) {

                    Log.d("DownloadHelper", "download logo fail: " + e.toString());

                    jobFinishMap.put("result","false");
                    jobFinishMap.put("content",e.toString());
                    downloadLatch.countDown();

                }

                @Override   //下载成功回调函数
                public void onResponse(File file) {

                    Log.d("DownloadHelper", "download logo success: " + file.toString());

                    //下載完成在本地端db紀錄哪個 building 的 logo_url 是啥
                    baseApplication.setDataToDb(buildingId + "_logoUrl", notFilterLogoUrl);

                    logoSucDownloadCount += 1;

                    judgeDownloadResult();

                }
            });

        }else{
            //表示LOGO 已經下載過了
            judgeDownloadResult();
        }

        downloadLatch.await();

        return jobFinishMap;
    }

    //判断  幾個下載成功 回調函數 被呼叫的數量
    private void judgeDownloadResult(){
        //底下判断回调函数的数量，让每一个下载函数结束之后在呼叫countDown
        if(Integer.valueOf(hiResSucDownloadCount + logoSucDownloadCount).equals(unDownloadFileCount)){
            // Example: with an expected count of 3, the first two successes only log, and after
            // two hi-res and one logo success the sum 2 + 1 equals 3, so the result turns true and
            // the latch is released.
            Log.d("DownloadHelper", "finish download");
            jobFinishMap.put("result","true");
            jobFinishMap.put("content","finish download");
            downloadLatch.countDown();
        }else{
            Log.d("DownloadHelper", "download 1 success, skip...");
        }
    }

    //判断  幾個下載無損 success 回調函數 被呼叫的數量
    private void judgeRawDownloadResult(){
        //底下判断回调函数的数量，让每一个下载函数结束之后在呼叫countDown
        if(rawSucDownloadCount.equals(unDownloadFileCount)){
            // Only raw successes count here; hi-res and logo counters play no part in the raw
            // download.
            Log.d("DownloadHelper", "finish download");
            jobFinishMap.put("result","true");
            jobFinishMap.put("content","finish download");
            downloadLatch.countDown();
        }else{
            Log.d("DownloadHelper", "download raw 1 success, skip...");
        }
    }

}
