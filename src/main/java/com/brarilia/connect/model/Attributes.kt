package com.brarilia.connect.model

import com.google.gson.annotations.SerializedName

/**
 * Base of the JSON:API attribute classes that [Data] carries.
 */
open class Attributes

/**
 * Marks the JSON:API building blocks, so the builder lambdas of nested blocks don't reach the
 * outer ones.
 */
@DslMarker
annotation class ResourceTag

/**
 * One related resource: its type and id.
 */
data class RelationshipData(
        @SerializedName("type") var type: String? = null,
        @SerializedName("id") var id: String? = null
)

/**
 * Details of a sign-in through another provider.
 */
data class ThirdPartyDetails(
        @SerializedName("provider") var provider: String? = null,
        @SerializedName("email") var email: String? = null
)
