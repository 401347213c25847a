/*
 * Models one resource entry with type, id, attributes and relationships, filled through two
 * builder functions. clazz records the attributes type so attributes() can create an instance;
 * being transient, Gson skips it.
 */
package com.brarilia.connect.model

import com.google.gson.annotations.SerializedName

import java.io.InvalidClassException

@ResourceTag
data class Data<T : Attributes>(
        @Transient private val clazz: Class<T>,
        @SerializedName("relationships") var relationships: Relationships? = null,
        @SerializedName("attributes") var attributes: T? = null,
        @SerializedName("type") var type: String? = null,
        @SerializedName("id") var id: String? = null
) {

    /**
     * Each call replaces any earlier relationships with a new object configured by setup.
     */
    fun relationships(setup: Relationships.() -> Unit): Relationships {
        val relationships = Relationships().apply(setup)
        this.relationships = relationships
        return relationships
    }

    fun attributes(setup: T.() -> Unit): T {
        // The unchecked cast holds because clazz maps to its own class, e.g. UserAttributes gives
        // UserAttributes.
        val attributes = newAttributesInstance() as T
        setup(attributes)
        this.attributes = attributes
        return attributes
    }

    // Creates an empty attributes object matching the class this resource was declared with
    private fun newAttributesInstance(): Attributes {
        // Matching uses exact class equality, so a subclass of a listed type throws.
        return when (clazz) {
            UserAttributes::class.java -> UserAttributes()
            DeviceAttributes::class.java -> DeviceAttributes()
            AppInstanceAttributes::class.java -> AppInstanceAttributes()
            ActionAttributes::class.java -> ActionAttributes()
            TransactionAttributes::class.java -> TransactionAttributes()
            AppEventAttributes::class.java -> AppEventAttributes()
            DeviceLocationAttributes::class.java -> DeviceLocationAttributes()
            DeploymentUrlAttributes::class.java -> DeploymentUrlAttributes()
            else -> throw InvalidClassException("Can't find constructor for the specified type of attributes ")
        }
    }
}
