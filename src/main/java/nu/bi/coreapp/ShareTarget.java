/*
 * Lists share destinations by app package and intent action. rewriteUri turns a WhatsApp link that
 * carries text or phone query parameters into an api.whatsapp.com/send URL and returns other URIs
 * unchanged.
 */
package nu.bi.coreapp;

import android.content.Intent;
import android.net.Uri;

public enum ShareTarget {

	WHATSAPP("com.whatsapp", Intent.ACTION_VIEW, "null"),
	FB("com.facebook.katana", Intent.ACTION_VIEW, null),
	TWITTER("com.twitter.android", Intent.ACTION_VIEW, null);

	public final String packageName;
	public final String action;
	/**
	 * Held on the enum constant, so each WHATSAPP rewrite overwrites it, even with null.
	 */
	public String queryText;

	/**
	 * The third argument is not stored.
	 */
	ShareTarget(String packageName, String action, String dummy) {
		this.packageName = packageName;
		this.action = action;
	}

	public Uri rewriteUri(Uri uri) {
		if (this == WHATSAPP) {
			queryText = uri.getQueryParameter("text");
			String phone = uri.getQueryParameter("phone");
			if (queryText == null && phone == null)
				return uri;
			Uri.Builder builder = new Uri.Builder();
			builder.scheme("https").authority("api.whatsapp.com").path("/send");
			if (phone != null)
				builder.appendQueryParameter("phone", phone);
			if (queryText != null)
				builder.appendQueryParameter("text", queryText);
			uri = builder.build();
		}
		return uri;
	}
}
