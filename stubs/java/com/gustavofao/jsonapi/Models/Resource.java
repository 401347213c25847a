// Stand-in for the gustavofao JSON:API library (com.gustavofao:JSONApi, not served): the base of every resource.
package com.gustavofao.jsonapi.Models;

/**
 * A JSON:API resource. Its "type" is its class's {@link com.gustavofao.jsonapi.Annotations.Type}; the fields of
 * a subclass are its attributes, or its relationships where they are resources themselves.
 */
public abstract class Resource {
    private transient String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
