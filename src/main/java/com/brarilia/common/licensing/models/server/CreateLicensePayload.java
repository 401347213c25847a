/*
 * Builds a JSON:API body for creating a licence from a code.
 */
package com.brarilia.common.licensing.models.server;

import java.util.HashMap;

/**
 * JSON:API body that creates a licence from a code of the given type.
 */
public class CreateLicensePayload {
    private final String type;
    private final String code;

    public CreateLicensePayload(String type, String code) {
        this.type = type;
        this.code = code;
    }

    /**
     * New maps are built on each call, giving {"data": {"type": type, "attributes": {"code":
     * code}}}; null values are put into the maps as they are.
     */
    public HashMap<String, Object> getPayload() {
        HashMap<String, Object> attributes = new HashMap<>();
        attributes.put("code", code);
        HashMap<String, Object> data = new HashMap<>();
        data.put("type", type);
        data.put("attributes", attributes);
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("data", data);
        return payload;
    }
}
