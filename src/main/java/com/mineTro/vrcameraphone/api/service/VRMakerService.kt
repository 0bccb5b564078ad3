/*
 * Declares the HTTP calls to the app's backend as a Retrofit interface. Each call returns an
 * RxJava Single that emits one parsed Gson JsonObject or JsonArray, or a String for the file
 * upload. Every method except putPanoramaToGcs sends the caller's header map as request headers.
 * Both building-creation calls POST to the same path: the HQ variant adds a query parameter and a
 * typed request body. Panoramas are created with form fields, passing the whole panoramas value as
 * one string, but are updated with a JSON body. putPanoramaToGcs takes a full URL through @Url, so
 * that request goes to that address instead of the configured base URL.
 */
package com.mineTro.vrcameraphone.api.service

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.mineTro.vrcameraphone.model.request.CreateBuildingHQRequest
import io.reactivex.Single
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Retrofit builds the implementation at runtime. Each Single runs its request on subscription.
 * With the usual RxJava adapter, a non-2xx response arrives as an error rather than a value. The
 * contentType default of getGcsSignUrlV2 applies only to Kotlin callers that omit it.
 */
interface VRMakerService {

    /**
     *  Sign Up
     */
    @POST("api/v2/users/signup/")
    fun signupV2(@HeaderMap headerMap: Map<String, String>, @Body body: JsonObject): Single<JsonObject>

    /**
     *  Get Profile
     */
    @GET("api/v2/users/profile")
    fun getProfileDataV2(@HeaderMap headerMap: Map<String, String>): Single<JsonObject>

    /**
     *  get a link to upload image
     */
    @GET("api/v2/credential/gcsSignUrl")
    fun getGcsSignUrlV2(@HeaderMap headerMap: Map<String, String>,
                        @Query("fileName") fileName: String,
                        @Query("contentType") contentType: String = "application/octet-stream"
    ): Single<JsonObject>

    /**
     * check whether the third party account exists
     */
    @GET("api/v2/users/checkExist")
    fun checkTokenForThirdPartyAccountExist(@HeaderMap headerMap: Map<String, String>): Single<JsonObject>

    /**
     * create new headquarter
     */
    @POST("api/v2/buildings")
    fun createBuildingsHQV2(@HeaderMap headerMap: Map<String, String>,
                            @Query("minetroHeadquarterTitle") headquarterTitle: String,
                            @Body createBuildingHQRequest: CreateBuildingHQRequest
    ): Single<JsonObject>

    /**
     * create new building
     */
    @POST("api/v2/buildings")
    fun createBuildingsV2(@HeaderMap headerMap: Map<String, String>, @Body body: JsonObject): Single<JsonObject>

    /**
     * edit building
     */
    @PUT("api/v2/buildings/{id}")
    fun updateBuildingsV2(@HeaderMap headerMap: Map<String, String>, @Path("id") id: String, @Body body: JsonObject): Single<JsonObject>

    /**
     * create panorama
     */
    @FormUrlEncoded
    @POST("api/v2/panoramas")
    fun createPanoramaV2(@HeaderMap headerMap: Map<String, String>,
                         @Field("buildingId") buildingId: String,
                         @Field("panoramas") panoramas: String
    ): Single<JsonArray>

    /**
     * update panorama
     */
    @PUT("api/v2/panoramas")
    fun updatePanoramaV2(@HeaderMap headerMap: Map<String, String>, @Body panoramas: JsonObject): Single<JsonArray>

    /**
     * put to gcs
     */
    @PUT
    fun putPanoramaToGcs(@Url url: String, @HeaderMap headerMap: Map<String, String>, @Body file: RequestBody): Single<String>

}
