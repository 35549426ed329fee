package mana.telugu.best.item.songs;

import android.content.Context;
import android.widget.Toast;

public class Market108561 {
  public void runIntent(Context ctx) {
    String sublink = ctx.getApplicationContext().getResources().getString(R.string.Market108561_sublink);
    if (LinkOpener.isAmazonBuild()) {
      String marketId = LinkOpener.getMarketId(sublink);
      // An empty id from getMarketId is treated as an invalid link, and only a toast is shown.
      if (marketId.length() > 0) {
        String androidUrl = "amzn://apps/" + marketId;
        String amazonUrl = "http://www.amazon.com/gp/mas/dl/" + marketId;
        LinkOpener.openLink(ctx, androidUrl, amazonUrl);
      } else {
        // Link was invalid
        Toast.makeText(ctx, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
      }
    } else if (LinkOpener.useAlternateMarket()) {
      String alternateLink = LinkOpener.getAlternateLink(ctx, sublink);
      // A null or empty alternate link opens nothing.
      if (alternateLink != null && ! alternateLink.equals("")) {
        LinkOpener.openLink(ctx, alternateLink, alternateLink);
      }
    } else {
      String androidUrl = "market://" + sublink;
      String webUrl;
      // Query-style sublinks need the apps/ path, so "details?id=x" becomes
      // ".../store/apps/details?id=x".
      if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
        // sublink contains query string - add domain then append
        webUrl = "http://play.google.com/store/apps/" + sublink;
      } else {
        // sublink is path - add domain then append
        webUrl = "http://play.google.com/store/" + sublink;
      }
      LinkOpener.openLink(ctx, androidUrl, webUrl);
    }
  }
}
