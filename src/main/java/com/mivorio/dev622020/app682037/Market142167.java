/*
 * Opens the store page named by a sublink string resource, picking the target through
 * MarketHelper: Amazon app links built from the extracted id, an alternate store link, or
 * otherwise a Play market link with a web fallback.
 */
package com.mivorio.dev622020.app682037;

import android.content.Context;
import android.widget.Toast;

public class Market142167 {

    public void runIntent(Context context) {

        Context appContext = context.getApplicationContext();
        String sublink = appContext.getResources().getString(R.string.Market142167_sublink);

        if (MarketHelper.isAmazonStore()) {

            String id = MarketHelper.extractAppId(sublink);
            // An empty app id shows a toast instead of opening anything.
            if (id.length() > 0) {
                MarketHelper.openLink(context, "amzn://apps/" + id, "http://www.amazon.com/gp/mas/dl/" + id);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }

        } else if (MarketHelper.isAlternateStore()) {

            String id = MarketHelper.getAlternateStoreLink(context, sublink);
            // A null or empty alternate link does nothing.
            if (id != null && !id.equals("")) {
                MarketHelper.openLink(context, id, id);
            }

        } else {

            String marketLink = "market://" + sublink;
            final String webLink;
            // Sublinks starting with details? or developer? go under the web store's apps path
            // over http, dev? uses https, and anything else goes under the store root.
            if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
                webLink =  "http://play.google.com/store/apps/" + sublink;
            } else if (sublink.startsWith("dev?")){
                webLink =  "https://play.google.com/store/apps/" + sublink;
            } else {
                webLink =  "http://play.google.com/store/" + sublink;
            }

            MarketHelper.openLink(context, marketLink, webLink);
        }
    }
}
