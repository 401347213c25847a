/*
 * Runs CheckLicensesJob through FirebaseJobDispatcher, using a subclass that reports a signed-in
 * user. It checks that when the server behind CommonTestSupport refuses the licence query, the job
 * posts an unsuccessful CheckLicensingResultsEvent with ErrorType.BACKEND_QUERY_LICENSES. setUp
 * registers the test object on the default EventBus so onEvent can store the event in result,
 * which the test thread polls. tearDown unregisters the test object before stopping the support
 * object.
 */
package com.brarilia.common.licensing;

import android.content.Context;
import android.os.Bundle;

import com.brarilia.common.CommonTestSupport;
import com.brarilia.common.licensing.events.CheckLicensingResultsEvent;
import com.brarilia.oauth2.model.listener.OAuthDataHolder;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CheckLicensesJobTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private CommonTestSupport support;
    /**
     * Set from whatever thread posts the event and read by the polling test thread, so it is
     * volatile. It stays null until the job reports its outcome.
     */
    public volatile CheckLicensingResultsEvent result;

    /** The app's own subclass supplies a signed-in user's tokens. */
    public static class SignedInCheckLicensesJob extends CheckLicensesJob {
        /**
         * Answers through a dynamic proxy over OAuthDataHolder. getPermanentAccessToken returns a
         * fixed token, any other method with a long return gives 0, any with a String return gives
         * an empty string, and all others give null. The job therefore sees a permanent token and
         * nothing else.
         */
        @Override
        public OAuthDataHolder getDataHolder() {
            return (OAuthDataHolder) Proxy.newProxyInstance(OAuthDataHolder.class.getClassLoader(), new Class<?>[]{OAuthDataHolder.class},
                    (proxy, method, args) -> method.getName().equals("getPermanentAccessToken") ? "permanent-token"
                            : method.getReturnType() == long.class ? (Object) 0L : method.getReturnType() == String.class ? "" : null);
        }
    }

    /**
     * The default EventBus finds subscriber methods by the onEvent name, so renaming this method
     * means the result never arrives and await times out.
     */
    public void onEvent(CheckLicensingResultsEvent event) {
        result = event;
    }

    @Before
    public void setUp() throws Exception {
        support = new CommonTestSupport(context);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        support.stop();
    }

    @Test
    public void checkEndsUnlicensedWhenTheLicenceServerRefuses() throws Exception {
        Bundle extras = new Bundle();
        // The keys are the job's own companion constants. The products extra is a JSON object
        // mapping a store product id to an app acronym, and that acronym matches the one in the
        // acronym extra.
        extras.putString(CheckLicensesJob.Companion.getEXTRA_PRODUCTS(), "{\"vpn_yearly\":\"VPN\"}");
        extras.putString(CheckLicensesJob.Companion.getEXTRA_ACRONYM(), "VPN");
        extras.putString(CheckLicensesJob.Companion.getPRODUCT_TYPE(), "subscriptions");
        extras.putInt(CheckLicensesJob.Companion.getPRODUCT_SUBSCRIPTION_RUNTIME(), 12);
        extras.putString(CheckLicensesJob.Companion.getBRARILIA_EMAIL(), "user@mail.example");
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));

        // mustSchedule throws if scheduling fails, so a dispatcher problem shows up here rather
        // than as a timeout in the await below.
        dispatcher.mustSchedule(dispatcher.newJobBuilder().setService(SignedInCheckLicensesJob.class)
                .setTag(CheckLicensesJob.Companion.getONEOFF_TASK_TAG()).setExtras(extras).build());
        CommonTestSupport.await(() -> result != null);

        assertFalse(result.getSuccess());
        assertEquals(CheckLicensingResultsEvent.ErrorType.BACKEND_QUERY_LICENSES, result.getErrorType());
        // Confirms the failure followed at least one real refusal from the server, not an early
        // exit before any request was made.
        assertTrue(support.api.refusals() > 0);
    }
}
