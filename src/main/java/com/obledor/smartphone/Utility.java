package com.obledor.smartphone;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class Utility {

	/**
	 * Characters in one SMS: 160 for GSM text, 70 for Hebrew (UCS-2). A message longer than that
	 * is split into parts of 153 or 67 characters, the rest of each part holding the joining
	 * header.
	 */
	private static final int SMS_LENGTH_GSM = 160;
	private static final int SMS_LENGTH_UCS2 = 70;
	private static final int SMS_PART_LENGTH_GSM = 153;
	private static final int SMS_PART_LENGTH_UCS2 = 67;

	/**
	 * Longest piece written to the log at once; logcat cuts longer lines.
	 */
	private static final int LOG_CHUNK_LENGTH = 4000;

	/**
	 * Decodes &lt; &gt; &amp; &quot; &apos; and numeric character references (&#60; &#x3C;), one
	 * level only: "&amp;lt;" becomes "&lt;".
	 */
	public static String decodeXML(String s) {
		return decodeEntities(s, true);
	}

	/**
	 * Decodes only &lt; &gt; &amp; &quot; &apos;, one level.
	 */
	public static String decodeBasicXML(String s) {
		return decodeEntities(s, false);
	}

	/**
	 * Decodes a whole server reply; the "success;...;xml=" framing has no entities and is left
	 * as it is.
	 */
	public static String decodeHtml(String s) {
		return decodeEntities(s, true);
	}

	/**
	 * Escapes & < > " and ' for the XML built by hand. null gives "", since a contact
	 * item's display type can be unset.
	 */
	public static String encodeBasicXML(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Single pass, so text produced by one replacement is never decoded again. Anything that is
	 * not a known entity is kept as it is.
	 */
	private static String decodeEntities(String s, boolean numeric) {
		if (s.indexOf('&') < 0) {
			return s;
		}
		StringBuilder sb = new StringBuilder(s.length());
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (c == '&') {
				int semi = s.indexOf(';', i);
				if (semi > i + 1) {
					String name = s.substring(i + 1, semi);
					int codePoint = entityCodePoint(name, numeric);
					if (codePoint >= 0) {
						sb.appendCodePoint(codePoint);
						i = semi + 1;
						continue;
					}
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	private static int entityCodePoint(String name, boolean numeric) {
		if (name.equals("lt")) return '<';
		if (name.equals("gt")) return '>';
		if (name.equals("amp")) return '&';
		if (name.equals("quot")) return '"';
		if (name.equals("apos")) return '\'';
		if (numeric && name.length() > 1 && name.length() <= 8 && name.charAt(0) == '#') {
			try {
				int codePoint;
				if (name.charAt(1) == 'x' || name.charAt(1) == 'X') {
					codePoint = Integer.parseInt(name.substring(2), 16);
				} else {
					codePoint = Integer.parseInt(name.substring(1));
				}
				if (Character.isValidCodePoint(codePoint)) {
					return codePoint;
				}
			} catch (NumberFormatException e) {
			}
		}
		return -1;
	}

	/**
	 * Reverses URLEncoder.encode(s, "UTF-8"): "%XX" sequences as UTF-8, and "+" as a space.
	 */
	public static String fastUrlDecode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Joins the parts with the separator: ["a%2Cb", "c"] and ',' give "a%2Cb,c".
	 */
	public static String combine(String[] parts, char separator) {
		return TextUtils.join(String.valueOf(separator), parts);
	}

	/**
	 * Logs the text in pieces short enough for logcat.
	 */
	public static void logLargeString(String s) {
		for (int start = 0; start < s.length(); start += LOG_CHUNK_LENGTH) {
			Log.d("Com4Com", s.substring(start, Math.min(s.length(), start + LOG_CHUNK_LENGTH)));
		}
	}

	public static void clearNotificationBar(Context context) {
		Com4ComFirebaseMessagingService.clearNotificationBar(context);
	}

	/**
	 * True when the server language is Hebrew (see ServerStore.getLang).
	 */
	public static boolean isRtl(Context context) {
		return ServerStore.getLang(Preferences.getPreferences(context)).equals("HE");
	}

	/**
	 * True when the text holds any right-to-left letter (Hebrew, Arabic). Any one is enough, so
	 * HTML markup around Hebrew text still counts as right-to-left.
	 */
	public static boolean isTextRTL(String text) {
		for (int i = 0; i < text.length(); i++) {
			byte direction = Character.getDirectionality(text.charAt(i));
			if (direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT
					|| direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the field holds more than white space.
	 */
	public static boolean requiredFieldValid(TextView field) {
		return field.getText().toString().trim().length() > 0;
	}

	public static void setCompoundDrawablesAlpha(TextView view, int alpha) {
		for (Drawable drawable : view.getCompoundDrawables()) {
			if (drawable != null) {
				drawable.setAlpha(alpha);
			}
		}
	}

	/**
	 * Relative gives text like "5 minutes ago"; otherwise the date and time are shown.
	 */
	public static void setTimeText(TextView tv, long time, boolean relative) {
		if (relative) {
			tv.setText(DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(),
					DateUtils.MINUTE_IN_MILLIS));
		} else {
			tv.setText(DateUtils.formatDateTime(tv.getContext(), time,
					DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
		}
	}

	/**
	 * Shows the HTML body in the web view, laid out right to left when isRTL. A null listener
	 * removes any earlier touch listener.
	 */
	public static void setWebViewText(Context ctx, WebView webView, String text, boolean isRTL,
			View.OnTouchListener listener) {
		String html = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head>"
				+ "<body dir=\"" + (isRTL ? "rtl" : "ltr") + "\">" + text + "</body></html>";
		webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		webView.setOnTouchListener(listener);
	}

	/**
	 * Number of SMS parts for a body of this length. An empty body counts as one message.
	 */
	public static int calcSMSCount(Preferences prefs, int textLength) {
		int maxLength = maxSMSLength(prefs);
		if (textLength <= maxLength) {
			return 1;
		}
		int partLength = (maxLength == SMS_LENGTH_UCS2) ? SMS_PART_LENGTH_UCS2 : SMS_PART_LENGTH_GSM;
		return (textLength + partLength - 1) / partLength;
	}

	/**
	 * Characters that fit in one SMS. Hebrew users (ServerStore.getLang gives "HE") write in
	 * Hebrew, which needs UCS-2 and so 70 characters; otherwise GSM text gives 160.
	 */
	public static int maxSMSLength(Preferences prefs) {
		return ServerStore.getLang(prefs).equals("HE") ? SMS_LENGTH_UCS2 : SMS_LENGTH_GSM;
	}
}
