/*
 * Holds user fields copied from a Connect UserResource. fromUserResource is the only builder here
 * and returns null when the resource has no data or no attributes.
 */
package com.brarilia.common.sso.model

import com.brarilia.connect.model.UserResource

/**
 * Model class that represents the User Connect endpoint for a user.
 */
data class User(
    val email: String?,
    val crmId: String? = null,
    val firstName: String?,
    val lastName: String?,
    val profilePicUrl: String?,
    val gdprConfirmed: Boolean
) {

    companion object {

        /**
         * gdprConfirmed is true only when gdprConfirm holds a non-empty string.
         */
        @JvmStatic
        fun fromUserResource(resource: UserResource): User? {
            return resource.data?.attributes?.let { attributes ->
                User(
                    attributes.email,
                    attributes.crmId,
                    attributes.firstName,
                    attributes.lastName,
                    attributes.profilePicSmallUrl,
                    attributes.gdprConfirm.isNullOrEmpty() == false)
            }
        }
    }

}
