/*
 * Opens a store page for the link fragment in the Market142168_sublink string resource, building
 * the link according to which store MarketHelper reports. Each branch gives MarketHelper.openLink
 * a primary link and a fallback. The Amazon branch needs an app id in the fragment and shows a
 * toast without one. The alternate-store branch does nothing when the helper returns null or an
 * empty link.
 */
package com.mivorio.dev622020.app682037;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market142168
{
	public void runIntent(Context context)
	{
		Context appcontext = context.getApplicationContext();
		Resources r = appcontext.getResources();
		String sublink = r.getString(R.string.Market142168_sublink);

		if (MarketHelper.isAmazonStore())
		{
			String packagename = MarketHelper.extractAppId(sublink);
			if (packagename.length() > 0)
			{
				MarketHelper.openLink(context, "amzn://apps/"+packagename, "http://www.amazon.com/gp/mas/dl/"+packagename);
			}
			else
			{
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
		else if (MarketHelper.isAlternateStore())
		{
			// The helper's result is already a complete link, so it serves as both the primary
			// link and the fallback.
			String packagename = MarketHelper.getAlternateStoreLink(context, sublink);
			if (packagename != null && !packagename.equals(""))
			{
				MarketHelper.openLink(context, packagename, packagename);
			}
		}
		else
		{
			String url = "market://";
			String backupurl = "http://play.google.com/store/";
			// Fragments starting with details? or developer? need an apps/ segment in the web
			// fallback. Anything else is appended to both bases unchanged.
			if (sublink.startsWith("details?") || sublink.startsWith("developer?"))
			{
				url += sublink;
				backupurl += "apps/"+sublink;
			}
			else if (sublink.startsWith("dev?"))
			{
				url += sublink;
				backupurl = "https://play.google.com/store/apps/"+sublink;
			}
			else
			{
				url += sublink;
				backupurl += sublink;
			}
			MarketHelper.openLink(context, url, backupurl);
		}
	}

}
