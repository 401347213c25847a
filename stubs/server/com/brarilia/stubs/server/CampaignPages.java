package com.brarilia.stubs.server;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the web site's campaign pages that the promo screen (BasePromoWebActivity) shows:
 * GET /LANG/campaignsMobile-APP/?sku=&campaignId=&standardPrice=&discountedPrice=&currency=&discount=
 * answers the page of a campaign added with addCampaign: its title, the prices from the query, and its
 * buy, skip and close links (aoe://ACTION/SKU/CAMPAIGN). A campaign the site does not run answers 404.
 */
public final class CampaignPages {

    private final Map<String, String> titles = new LinkedHashMap<>();

    /** Adds the campaign pages' route to the server. */
    public static CampaignPages register(BackendServer server) {
        CampaignPages pages = new CampaignPages();
        server.route("GET", "/([a-z]{2})/campaignsMobile-([^/]+)/", pages::page);
        return pages;
    }

    /** The site runs this campaign for this app from now on. */
    public synchronized void addCampaign(String app, String campaignId, String title) {
        titles.put(app + "/" + campaignId, title);
    }

    private synchronized BackendServer.Response page(BackendServer.Request request) {
        String sku = request.query.getOrDefault("sku", "");
        String campaignId = request.query.getOrDefault("campaignId", "");
        String title = titles.get(request.match.group(2) + "/" + campaignId);
        if (title == null || sku.isEmpty()) {
            return html(404, "<h1>This offer has ended</h1>");
        }
        String links = "/" + sku + "/" + campaignId;
        return html(200, "<h1>" + title + "</h1>"
                + "<p><s>" + request.query.get("standardPrice") + "</s> " + request.query.get("discountedPrice")
                + " " + request.query.get("currency") + " (-" + request.query.get("discount") + "%)</p>"
                + "<a href=\"aoe://buy" + links + "\">Buy</a>"
                + "<a href=\"aoe://skip" + links + "\">Skip</a>"
                + "<a href=\"aoe://close" + links + "\">Close</a>");
    }

    static BackendServer.Response html(int status, String body) {
        return new BackendServer.Response(status, "<html><body>" + body + "</body></html>")
                .header("Content-Type", "text/html; charset=utf-8");
    }
}
