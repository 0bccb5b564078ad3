/*
 * Holds a user group's id, timestamps, name and franchise flag, all mutable.
 */
package com.mineTro.vrcameraphone.model.users

data class Group (
    var objectId: String,
    var createdAt: Long,
    var updatedAt: Long,
    var name: String,
    var isFranchise: Boolean
)
