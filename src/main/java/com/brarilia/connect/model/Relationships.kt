/*
 * Holds optional to-one relationship links and one to-many link ("apps"), each serialized under
 * its Gson name such as "app-instance"; links left unset stay null. The helper methods fill a
 * single link by wrapping a fixed type string and an id in RelationshipData, replacing any value
 * set before.
 */
package com.brarilia.connect.model

import com.google.gson.annotations.SerializedName

@ResourceTag
data class Relationships(
        @SerializedName("partner")
        var partner: RelationshipResource? = null,
        @SerializedName("app")
        var app: RelationshipResource? = null,
        @SerializedName("apps")
        var apps: RelationshipResourceArray? = null,
        @SerializedName("user")
        var user: RelationshipResource? = null,
        @SerializedName("device")
        var device: RelationshipResource? = null,
        @SerializedName("app-instance")
        var appInstance: RelationshipResource? = null,
        @SerializedName("activation-code")
        var activationCode: RelationshipResource? = null
) {
    /**
     * Takes no id: the partner link always gets type "partners" and id "brarilia".
     */
    fun brariliaPartner() {
        partner = RelationshipResource(RelationshipData("partners", "brarilia"))
    }

    fun device(id: String) {
        device = RelationshipResource(RelationshipData("devices", id))
    }

    fun user(id: String) {
        user = RelationshipResource(RelationshipData("user", id))
    }

    fun app(id: String) {
        app = RelationshipResource(RelationshipData("app", id))
    }

    fun appInstance(id: String) {
        appInstance = RelationshipResource(RelationshipData("app-instances", id))
    }

    /**
     * The code passed in becomes the id of the "activation-codes" link.
     */
    fun activationCode(code: String) {
        activationCode = RelationshipResource(RelationshipData("activation-codes", code))
    }
}
