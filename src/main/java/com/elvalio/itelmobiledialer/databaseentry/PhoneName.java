/*
 * A mutable holder of a number, its type text and an int state.
 */
package com.elvalio.itelmobiledialer.databaseentry;

public class PhoneName {
    public String number;
    public String type;
    public int state;
}
