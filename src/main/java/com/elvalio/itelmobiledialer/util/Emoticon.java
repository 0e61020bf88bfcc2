/*
 * One emoticon: its table position as id, its drawable resource and its typed text.
 */
package com.elvalio.itelmobiledialer.util;

public class Emoticon {
    public int id;
    public int icon;
    public String short_cut;

    public Emoticon(int id, int icon, String short_cut) {
        this.id = id;
        this.icon = icon;
        this.short_cut = short_cut;
    }
}
