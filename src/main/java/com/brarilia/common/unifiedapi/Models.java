/*
 * JSON:API resource classes for the unified API, each mapped to its resource type by the @Type
 * annotation. User and Device each refer to a Partner resource alongside their plain attributes.
 * Their fields mostly have setters only, so values are filled in before sending; email is the only
 * field with a getter.
 */
package com.brarilia.common.unifiedapi;

import com.gustavofao.jsonapi.Annotations.Type;
import com.gustavofao.jsonapi.Models.Resource;

/**
 * The unified API's JSON:API resources that UnifiedApiManager sends and reads.
 */
public class Models {

    @Type("users")
    public static class User extends Resource {
        /**
         * Partner is itself a resource type, so the user refers to a partner resource instead of
         * holding its fields.
         */
        private Partner partner;
        private String country;
        private String language;
        private String email;
        private String password;

        public void setPartner(Partner partner) {
            this.partner = partner;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public void setLanguage(String language) {
            this.language = language;
        }

        /**
         * The only getter of this class; the other fields can be set but not read here.
         */
        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }

    /**
     * Sent under the devices type. Every field has a setter and none has a getter.
     */
    @Type("devices")
    public static class Device extends Resource {
        private Partner partner;
        private String hardwareId;
        private String name;
        private String os;
        private String country;
        private String brand;
        private String model;
        private String type;

        public void setPartner(Partner partner) {
            this.partner = partner;
        }

        public void setHardwareId(String hardwareId) {
            this.hardwareId = hardwareId;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setOs(String os) {
            this.os = os;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public void setBrand(String brand) {
            this.brand = brand;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * It declares no attributes of its own, so a partner is identified only by what Resource
     * holds.
     */
    @Type("partners")
    public static class Partner extends Resource {
    }
}
