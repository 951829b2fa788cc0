/*
 * Static helpers for styled text: a bold red range, whole text styled as a link, and a date
 * formatted in the user's medium date style.
 */
package com.renvera.inklusion_im_blick.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;

import java.util.Date;

public class TextStyleUtility {
    public static SpannableString boldAndRed(String text, int startIndex, int endIndex) {
        // Out-of-range indices are widened to the text bounds; for "Hallo", start 7 becomes 0 and
        // end -1 becomes 5, styling the whole word.
        if ((startIndex < 0) || (startIndex >= text.length())) startIndex = 0;
        if ((endIndex < 0) || (endIndex >= text.length())) endIndex = text.length();

        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, 0);
        spannableString.setSpan(new ForegroundColorSpan(Color.rgb(215,0,0)), startIndex, endIndex, 0);
        return spannableString;
    }

    public static SpannableString urlStyle(String text) {
        SpannableString spannableString = new SpannableString(text);
        // An empty URL gives the link look across the full text; clicks are left to the caller.
        spannableString.setSpan(new URLSpan(""), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    public static String formatDate(Context context, long unixtime) {
        java.text.DateFormat dateFormat = DateFormat.getMediumDateFormat(context);
        // Date takes milliseconds since the epoch, so unixtime must be in milliseconds, not
        // seconds.
        return dateFormat.format(new Date(unixtime));
    }
}
