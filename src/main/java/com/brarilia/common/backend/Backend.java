/*
 * Holds the process-wide server configuration in public static fields that other code reads: base
 * URLs for the backend, license, REST and Connect APIs, plus an array of server pin strings. Two
 * fixed Profiles, ACCEPTANCE and PRODUCTION, bundle these values. The selectServer overloads copy
 * one set into the statics, and the string form maps "prod" to PRODUCTION and every other key to
 * ACCEPTANCE. Until a selectServer call runs, the fields keep their initial values, and because
 * they are plain mutable statics, a switch affects whatever reads them afterwards.
 */
package com.brarilia.common.backend;

import com.brarilia.common.backend.oe.OeServerPins;

public class Backend {
    /**
     * Bundles the four endpoints and the pin list for one server. The constructor is
     * package-private, so outside code picks ACCEPTANCE or PRODUCTION.
     */
    public static class Profile {
        /**
         * Package-private fields, read by selectServer(Profile) when the profile is applied.
         */
        String backend_url;
        String license_url;
        String rest_backend_url;
        String connect_url;
        String[] server_pins;

        Profile(String backend_url, String license_url, String rest_backend_url, String connect_url, String[] server_pins) {
            this.backend_url = backend_url;
            this.license_url = license_url;
            this.rest_backend_url = rest_backend_url;
            this.connect_url = connect_url;
            this.server_pins = server_pins;
        }
    }

    public static final Profile ACCEPTANCE = new Profile("https://api.acceptance.example/android/v2/", "https://acceptance.example", "https://api.acceptance.example/v2/", "https://api.acceptance.example/connect/", new String[]{"f0ccf098ce26984691b0e189dac816e2713d0682", "497c6868e484ccf0ba0601a6c40b7f10072c6a3c", "6e584e3375bd57f6d5421b1601c2d8c0f53a9f6e", "4F9C7D21799CAD0ED8B90C579F1A0299E790F387"});
    public static final Profile PRODUCTION = new Profile("https://api.production.example/android/v2/", "https://production.example", "https://api.production.example/v2/", "https://api.production.example/connect/", new String[]{"5d23c8bbbb5cc9521b950d38c54c14b3ab5fb486", "8f6fb615ce13fc9cc6740db87b1825695fab663f", "6e584e3375bd57f6d5421b1601c2d8c0f53a9f6e", "4f9c7d21799cad0ed8b90c579f1a0299e790f387"});

    //These are set by selectServer to either ACCEPTANCE or PRODUCTION
    public static String BACKEND_URL = "https://ssld.staging.example/android/v2/";
    public static String LICENSE_URL = "https://acceptance.example";
    public static String REST_BACKEND_URL = "https://api.acceptance.example/v2/";
    public static String CONNECT_URL = "https://api.acceptance.example/connect/";
    public static String[] SERVER_PINS = "debug".equals("debug") ? OeServerPins.TEST_SERVER_PINS : OeServerPins.PRODUCTION_SERVER_PINS;

    public static void selectServer(String server) {
        // server must not be null, since a switch on a null String throws NullPointerException.
        // Any other value, including "PROD" or "production", falls to the default branch and
        // selects ACCEPTANCE.
        switch (server) {
            case "prod":
                selectServer(PRODUCTION);
                break;
            default:
                selectServer(ACCEPTANCE);
                break;
        }
    }

    /**
     * Sets four of the five statics. CONNECT_URL is left untouched, so a caller using only this
     * overload keeps whatever Connect URL an earlier selection set.
     */
    public static void selectServer(String backendURL, String licenseURL, String restBackendURL, String[] serverPins) {
        BACKEND_URL = backendURL;
        LICENSE_URL = licenseURL;
        REST_BACKEND_URL = restBackendURL;
        SERVER_PINS = serverPins;
    }

    /** As above, with the Connect API's base URL too. */
    public static void selectServer(String backendURL, String licenseURL, String restBackendURL, String connectURL, String[] serverPins) {
        // Sets CONNECT_URL first, then hands the other four values to the four-argument overload,
        // so all five fields change.
        CONNECT_URL = connectURL;
        selectServer(backendURL, licenseURL, restBackendURL, serverPins);
    }

    /**
     * Assigns the profile's values by reference, so SERVER_PINS ends up pointing at the same array
     * the Profile holds.
     */
    public static void selectServer(Profile profile) {
        selectServer(profile.backend_url, profile.license_url, profile.rest_backend_url, profile.connect_url, profile.server_pins);
    }

}
