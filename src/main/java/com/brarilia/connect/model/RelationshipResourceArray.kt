/*
 * Wraps a list of RelationshipData under the Gson key "data".
 */
package com.brarilia.connect.model

import com.google.gson.annotations.SerializedName

@ResourceTag
data class RelationshipResourceArray(
        @SerializedName("data")
        var data: List<RelationshipData>
)
