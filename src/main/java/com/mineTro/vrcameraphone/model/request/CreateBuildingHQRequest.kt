/*
 * Request body for creating a building HQ. Gson maps each field to its JSON key, and every field
 * defaults to null.
 */
package com.mineTro.vrcameraphone.model.request

import com.google.gson.annotations.SerializedName

data class CreateBuildingHQRequest(
    @SerializedName("name") val name: String? = null,
    @SerializedName("productNumber") val productNumber: String? = null,
    @SerializedName("description") val description: String? = null,
    @SerializedName("unavailable") val unavailable: Boolean? = null)
