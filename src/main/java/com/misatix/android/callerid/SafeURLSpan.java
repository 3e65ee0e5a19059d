/*
 * Wraps Android's link span so that a tap on a URL no installed app can open is only logged rather
 * than thrown. It also rebuilds HTML text with every URLSpan that Html.fromHtml produced swapped
 * for this kind, so a TextView showing that text links through it.
 */
package com.misatix.android.callerid;

import android.content.ActivityNotFoundException;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;

/**
 * A link that opens its URL like URLSpan, but does not crash where no app can handle it, as on a
 * device without a mail app.
 */
public class SafeURLSpan extends URLSpan {

	public SafeURLSpan(String url) {
		super(url);
	}


	@Override
	public void onClick(View widget) {
		try {
			super.onClick(widget);
		} catch (ActivityNotFoundException e) {
			// ActivityNotFoundException is all that is caught; any other failure from opening the
			// URL still propagates.
			Log.d("SafeURLSpan", "no app for " + getURL());
		}
	}


	/**
	 * Parses the HTML and turns each of its links into a SafeURLSpan.
	 */
	@SuppressWarnings("deprecation")
	public static Spannable parseSafeHtml(String html) {
		SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(html));
		// getSpans returns an array, so removing and adding spans inside the loop does not disturb
		// the iteration.
		for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
			// Copying start, end and flags before the removal keeps the new span over exactly the
			// old one's text.
			text.setSpan(new SafeURLSpan(span.getURL()), text.getSpanStart(span), text.getSpanEnd(span), text.getSpanFlags(span));
			text.removeSpan(span);
		}
		return text;
	}
}
