package com.mineTro.vrcameraphone.api;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mineTro.vrcameraphone.Globals;
import com.mineTro.vrcameraphone.api.service.VRMakerService;
import com.mineTro.vrcameraphone.helpers.UserData;
import com.mineTro.vrcameraphone.model.apiParameter.PanoramasParameters;
import com.mineTro.vrcameraphone.model.request.CreateBuildingHQRequest;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * The calls of the app's server API that go through VRMakerService (Retrofit on Globals.BASE_URL,
 * with Globals.headerMap as the headers). The LiveData calls answer once, with an ApiResponse.
 */
public class VrMakerRepository {
    private final VRMakerService service = new Retrofit.Builder()
            .baseUrl(Globals.BASE_URL)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(VRMakerService.class);

    /** A new tour; isPublish false creates it unavailable (unlisted). */
    public LiveData<ApiResponse<JsonObject>> createBuilding(String name, String description, boolean isPublish) {
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        body.addProperty("description", description);
        body.addProperty("unavailable", !isPublish);
        return toLiveData(service.createBuildingsV2(Globals.headerMap, body));
    }

    /**
     * A new tour of an enterprise account, filed under the user's headquarter with the enterprise
     * link's product number, which the created tour uses up.
     */
    public LiveData<ApiResponse<JsonObject>> createBuildingHQ(String name, String description, boolean isPublish) {
        return toLiveData(service.createBuildingsHQV2(Globals.headerMap, UserData.getHeaderTitle(),
                new CreateBuildingHQRequest(name, Globals.buildingIdforEnterprise, description, !isPublish))
                .doOnSuccess(building -> Globals.buildingIdforEnterprise = null));
    }

    public LiveData<ApiResponse<JsonObject>> changePublishForBuilding(String buildingId, boolean isPublish) {
        JsonObject body = new JsonObject();
        body.addProperty("unavailable", !isPublish);
        return toLiveData(service.updateBuildingsV2(Globals.headerMap, buildingId, body));
    }

    /** panoramas: panorama id to its new values (the @Expose fields). */
    public LiveData<ApiResponse<JsonArray>> updatePanorama(Map<String, PanoramasParameters> panoramas) {
        JsonObject body = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
                .toJsonTree(panoramas).getAsJsonObject();
        return toLiveData(service.updatePanoramaV2(Globals.headerMap, body));
    }

    /** All fields go: a new panorama also takes its heading, position, full-sphere and top-logo flags. */
    public Single<JsonArray> createPanorama(String buildingId, List<PanoramasParameters> panoramas) {
        String json = new GsonBuilder().create().toJson(panoramas);
        return service.createPanoramaV2(Globals.headerMap, buildingId, json);
    }

    /**
     * Uploads a file to the storage under fileName, through a signed URL from the server; its public
     * URL is then Globals.CDN + fileName.
     */
    public Single<String> uploadPanoToGcs(String fileName, File file) {
        return service.getGcsSignUrlV2(Globals.headerMap, fileName, "application/octet-stream")
                .flatMap(signed -> service.putPanoramaToGcs(signed.get("signUrl").getAsString(),
                        Collections.singletonMap("Content-Type", "application/octet-stream"),
                        RequestBody.create(MediaType.parse("application/octet-stream"), file)));
    }

    private static <T> LiveData<ApiResponse<T>> toLiveData(Single<T> call) {
        MutableLiveData<ApiResponse<T>> result = new MutableLiveData<>();
        call.subscribe(data -> result.postValue(new ApiResponse<>(data)),
                e -> result.postValue(new ApiResponse<>(ErrorCode.findErrorByThrowable(e))));
        return result;
    }
}
