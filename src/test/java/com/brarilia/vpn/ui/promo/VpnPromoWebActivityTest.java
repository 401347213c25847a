/*
 * Robolectric tests for the campaign web screen, VpnPromoWebActivity, against a local
 * BackendServer that serves campaign pages. Each test starts the server, points
 * BasePromoWebActivity at it and registers one campaign, "spring". It then opens the screen with a
 * campaign extra and waits for the WebView to load. One test taps Buy on a served page, and the
 * other asks for a campaign the server does not run and reads the error page.
 */
package com.brarilia.vpn.ui.promo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.brarilia.common.CommonTestSupport;
import com.brarilia.common.R;
import com.brarilia.common.ScreenShot;
import com.brarilia.common.WebPages;
import com.brarilia.common.promo.BasePromoWebActivity;
import com.brarilia.stubs.server.BackendServer;
import com.brarilia.stubs.server.CampaignPages;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VpnPromoWebActivityTest {

    private final BackendServer server = new BackendServer();
    private final CampaignPages site = CampaignPages.register(server);

    @Before
    public void startSite() throws Exception {
        String base = server.start();
        BasePromoWebActivity.Companion.setBASE_URL(base.substring(0, base.length() - 1));
        // Only the "spring" campaign exists, which is what makes "winter" below unknown to the
        // site.
        site.addCampaign("vpn", "spring", "Spring offer");
    }

    @After
    public void stopSite() {
        server.stop();
    }

    /** The campaign screen as a campaign message opens it, once the billing inventory has loaded its page. */
    private VpnPromoWebActivity open(String campaignId) throws Exception {
        // The campaign extra is a JSON string with the campaign id spliced in. The sku, discount
        // and languages stay the same for every test.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VpnPromoWebActivity.class)
                .setData(Uri.parse("promo://campaigns/vpn"))
                .putExtra(BasePromoWebActivity.EXTRA_CAMPAIGN, "{\"sku\":\"vpn_spring\",\"discount\":30,\"campaignId\":\""
                        + campaignId + "\",\"hasIntroductoryPrice\":false,\"languages\":[\"en\"]}");
        VpnPromoWebActivity screen = Robolectric.buildActivity(VpnPromoWebActivity.class, intent).setup().get();
        // Waits until the WebView has been asked to load a URL, since the page load starts after
        // setup returns.
        CommonTestSupport.await(() -> shadowOf(web(screen)).getLastLoadedUrl() != null);
        return screen;
    }

    private static WebView web(Activity screen) {
        return screen.findViewById(R.id.webView);
    }

    @Test
    public void buyOnTheCampaignPageGoesToBillingWhichAnswersUnpaid() throws Exception {
        VpnPromoWebActivity screen = open("spring");
        ScreenShot.saveFullScreen(screen.getWindow().getDecorView(), "promo_web");
        String page = WebPages.load(web(screen));
        assertTrue(page, page.contains("Spring offer"));

        // Tapping Buy hands the purchase to billing, and in the test environment billing answers
        // that it is unavailable.
        WebPages.tap(web(screen), page, "Buy");

        assertTrue(screen.isFinishing());
        // Billing failing ends the screen with RESULT_CANCELED rather than OK.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Billing unavailable"));
    }

    @Test
    public void aCampaignTheSiteDoesNotRunShowsTheErrorPage() throws Exception {
        VpnPromoWebActivity screen = open("winter");

        // The unknown campaign yields no page from the WebView, so load returns null.
        assertNull(WebPages.load(web(screen)));

        // The error page is put in through loadDataWithBaseURL, so its HTML is read from that call
        // instead of from a URL.
        String shown = shadowOf(web(screen)).getLastLoadDataWithBaseURL().data;
        assertTrue(shown, shown.contains(screen.getString(R.string.ErrorContactingApplicationServer)));
    }
}
