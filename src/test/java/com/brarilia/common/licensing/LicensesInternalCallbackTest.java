/*
 * Feeds a LicenseArray, parsed by Gson from JSON:API-shaped text, into
 * LicensesInternalCallback.onResponse and collects what reaches the wrapped LicensesCallback. Of
 * the three licences, two carry past expiration dates and one carries a far-future date. Only the
 * far-future one is expected through, and its key must arrive empty.
 */
package com.brarilia.common.licensing;

import com.brarilia.common.licensing.models.restful.License;
import com.brarilia.common.licensing.models.restful.LicenseArray;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LicensesInternalCallbackTest {

    /**
     * Builds one licence resource holding an id, the related app's id under relationships, and
     * attributes with the licence type, a fixed key and an expiration date in yyyy-MM-dd HH:mm:ss
     * form. Arguments are pasted in unescaped, so they must not contain quotes or backslashes.
     */
    private static String license(String id, String app, String type, String expiration) {
        return "{\"id\":\"" + id + "\",\"type\":\"licenses\",\"relationships\":{\"app\":{\"data\":{\"type\":\"apps\",\"id\":\"" + app
                + "\"}}},\"attributes\":{\"type\":\"" + type + "\",\"key\":\"SECRET\",\"expiration_date\":\"" + expiration + "\"}}";
    }

    @Test
    public void expiredLicenceIsIgnored() {
        LicenseArray array = new Gson().fromJson("{\"data\":[" + license("old", "VPN", "paid", "2001-01-01 00:00:00") + ","
                + license("eval", "VPN", "eval", "2999-01-01 00:00:00") + "," + license("gone", "AV", "paid", "2002-02-02 00:00:00") + "]}",
                LicenseArray.class);
        List<License> received = new ArrayList<>();

        new LicensesInternalCallback(new LicensesCallback() {
            @Override
            public void onLicenseQuerySuccess(List<License> licenses) {
                received.addAll(licenses);
            }

            @Override
            public void onLicenseQueryError(int statusCode, String message) {
            }
        }).onResponse(array);

        // One licence comes through, the eval one dated 2999, while both paid licences, dated 2001
        // and 2002, are dropped.
        assertEquals(1, received.size());
        assertEquals("eval", received.get(0).getId());
        assertEquals("", received.get(0).getKey());
    }
}
