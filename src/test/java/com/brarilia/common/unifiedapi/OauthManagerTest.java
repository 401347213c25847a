/*
 * Drives the OauthManager singleton against a local BackendServer through UnifiedApiTestSupport,
 * which also serves as the listener and collects each flow's single answer. Every test starts from
 * a reset singleton with a client secret already stored. The tests check login, registering with
 * the password of an account that already holds the session, fresh sessions after the stored oauth
 * entry is removed, and Google and Facebook token sign-in. They also check the failure when the
 * client secret is empty.
 */
package com.brarilia.common.unifiedapi;

import android.content.Context;

import com.brarilia.common.GeneralPrefs;
import com.brarilia.common.utils.SharedPreferencesUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OauthManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private UnifiedApiTestSupport api;

    @Before
    public void setUp() throws Exception {
        api = new UnifiedApiTestSupport(context);
    }

    @After
    public void tearDown() {
        api.server.stop();
    }

    @Test
    public void logInGivesTheAnonymousUserTheCredentials() throws Exception {
        api.manager.loginOauth("ana@example.org", "secret1", api);

        assertEquals("ana@example.org", api.user().getEmail());
        // This is checked only after user() has waited for the answer, since the flow completes
        // asynchronously.
        assertFalse(api.manager.getPermanentToken().isEmpty());
    }

    @Test
    public void registerTakesOnlyTheAccountsPassword() throws Exception {
        api.manager.loginOauth("ana@example.org", "secret1", api);
        // Drains the login answer so the next flow's answer is the only one queued; answer()
        // asserts exactly one.
        api.user();

        api.manager.registerOauth("ana@example.org", "wrong-1", api);
        // A wrong password for the signed-in account is expected to come back as the generic
        // unknown_error code, not a user.
        assertEquals("unknown_error", api.answer()[0]);

        api.manager.registerOauth("ana@example.org", "secret1", api);
        assertEquals("ana@example.org", api.user().getEmail());
    }

    @Test
    public void aNewSessionSignsInAsTheAccount() throws Exception {
        api.manager.loginOauth("ana@example.org", "secret1", api);
        api.user();

        // Removing the stored oauth preference entry makes the following call start from no
        // session, so login and register are each checked from there.
        SharedPreferencesUtilities.remove(context, "oauth");
        api.manager.loginOauth("ana@example.org", "secret1", api);
        assertEquals("ana@example.org", api.user().getEmail());

        SharedPreferencesUtilities.remove(context, "oauth");
        api.manager.registerOauth("ana@example.org", "secret1", api);
        assertEquals("ana@example.org", api.user().getEmail());
    }

    @Test
    public void googleAndFacebookTokensSignInTheirAccounts() throws Exception {
        // Each provider token should sign in a different account, and the listener receives that
        // account's email.
        api.manager.googleTokenOauth("google-token:gus@example.org:41", "vpn", api);
        assertEquals("gus@example.org", api.user().getEmail());

        api.manager.facebookTokenOauth("facebook-token:fay@example.org:42", "vpn", api);
        assertEquals("fay@example.org", api.user().getEmail());
    }

    @Test
    public void withoutTheClientSecretNoTokenIsFetched() throws Exception {
        // With an empty client secret, the flow must end before any token is obtained. It should
        // report unknown_error with the no-temporary-token message and leave the permanent token
        // empty.
        GeneralPrefs.setOauthSecret(context, "");

        api.manager.anonymousOauth(api, true);

        assertArrayEquals(new Object[]{"unknown_error", "No temporary token fetched"}, api.answer());
        assertTrue(api.manager.getPermanentToken().isEmpty());
    }
}
