package com.veltatia.coned.view.components;

import android.content.Context;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Shows an HTML text whose links go to an OnLinkClickListener instead of being opened. Without a
 * listener a link opens as a plain URLSpan would.
 */
public class HtmlContentItem extends TextView {

	public interface OnLinkClickListener {
		void onLinkClicked(String url);
	}

	private OnLinkClickListener onLinkClickListener;

	public HtmlContentItem(Context context) {
		super(context);
	}

	public HtmlContentItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnLinkClickListener(OnLinkClickListener onLinkClickListener) {
		this.onLinkClickListener = onLinkClickListener;
	}

	/**
	 * Each URLSpan of the HTML is replaced over the same range by one that reports its URL.
	 */
	public void setContent(String html) {
		SpannableString text = new SpannableString(Html.fromHtml(html));
		for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
			int start = text.getSpanStart(span);
			int end = text.getSpanEnd(span);
			text.removeSpan(span);
			text.setSpan(new LinkSpan(span.getURL()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		setText(text);
		setMovementMethod(LinkMovementMethod.getInstance());
	}

	private class LinkSpan extends URLSpan {

		public LinkSpan(String url) {
			super(url);
		}

		@Override
		public void onClick(View widget) {
			if (onLinkClickListener != null) {
				onLinkClickListener.onLinkClicked(getURL());
			} else {
				super.onClick(widget);
			}
		}
	}
}
