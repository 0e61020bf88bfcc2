/*
 * Turns typed emoticon short cuts in text into inline images. At class load, add fills the
 * ten-entry table, with each id equal to its position, and then one regex is built as an
 * alternation of every short cut. getSmiledText runs that regex over the text and covers each
 * match with an ImageSpan of the matching drawable. The characters themselves stay in the text.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmiledText {

    public static ArrayList<Emoticon> emoticons = new ArrayList<Emoticon>();
    public static Map<Integer, Emoticon> id_map = new HashMap<Integer, Emoticon>();
    private static Pattern pattern;

    // The emoticon pad shows the table in this order.
    static {
        add(R.drawable.emo_im_happy, ":-)");
        add(R.drawable.emo_im_sad, ":-(");
        add(R.drawable.emo_im_winking, ";-)");
        add(R.drawable.emo_im_tongue_sticking_out, ":-P");
        add(R.drawable.emo_im_surprised, "=-O");
        add(R.drawable.emo_im_kissing, ":-*");
        add(R.drawable.emo_im_cool, "B-)");
        add(R.drawable.emo_im_crying, ":'(");
        add(R.drawable.emo_im_laughing, ":-D");
        add(R.drawable.emo_im_angel, "O:-)");

        // Longer short cuts first, so "O:-)" is not read as "O" followed by ":-)".
        List<Emoticon> byLength = new ArrayList<Emoticon>(emoticons);
        Collections.sort(byLength, new Comparator<Emoticon>() {
            @Override
            public int compare(Emoticon a, Emoticon b) {
                // Sorts longest first. Collections.sort is stable, so short cuts of equal length
                // keep their table order.
                return b.short_cut.length() - a.short_cut.length();
            }
        });
        StringBuilder sb = new StringBuilder();
        for (Emoticon e : byLength) {
            if (sb.length() != 0)
                sb.append('|');
            // Quoting is needed because ")", "(", "*" and "|" are regex metacharacters.
            sb.append(Pattern.quote(e.short_cut));
        }
        pattern = Pattern.compile(sb.toString());
    }

    private static void add(int icon, String shortCut) {
        // The id is the table position, so id_map.get(i) is emoticons.get(i).
        Emoticon e = new Emoticon(emoticons.size(), icon, shortCut);
        emoticons.add(e);
        id_map.put(e.id, e);
    }

    private static Emoticon findByShortCut(String shortCut) {
        for (Emoticon e : emoticons) {
            if (e.short_cut.equals(shortCut))
                return e;
        }
        return null;
    }

    /**
     * A null text gives "".
     */
    public static CharSequence getSmiledText(Context context, String text) {
        if (text == null)
            return "";
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            // The pattern holds only the table's short cuts, so this lookup always finds one. For
            // "hi O:-)", the match is "O:-)" at 3 to 7.
            Emoticon e = findByShortCut(matcher.group());
            // Exclusive at both ends, so text typed next to the image is not taken into the span.
            builder.setSpan(new ImageSpan(context, e.icon), matcher.start(), matcher.end(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }
}
