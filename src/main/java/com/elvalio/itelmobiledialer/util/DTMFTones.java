/*
 * An empty class with no fields or methods.
 */
package com.elvalio.itelmobiledialer.util;

public class DTMFTones {
}
