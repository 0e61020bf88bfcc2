package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.Util;

public class SIPProvider implements Runnable {
	/*
	 * Picks one of ten Facebook Graph feed URLs for the current dialer type at random.
	 * Returns an empty string when the dialer type or the random index has no URL.
	 */
	String findFBurl() {
		// Starting from the empty string means any path that matches no case returns "" rather
		// than null, so callers only need an emptiness check.
		String fbUrl = "";
		// Java's % keeps the sign of the left operand, so a negative random value gives -1 to -9
		// here. Those match no case and leave the result empty; only 0 to 9 select a URL.
		int r = Util.random() % 10;
		// dT is a shared static read fresh on each call, so an assignment made elsewhere changes
		// which table the next call uses. Dialer types without a case here fall through to the
		// empty result.
		switch (dT) {
			case EXPRESS_PLATINUM:
				switch (r) {
					case 0:
						fbUrl = "https://graph.facebook.com/v2.8/1222685434457379/posts?access_token=ACCESS_TOKEN_EXPRESS_PLATINUM_0";
						break;
					case 1:
						fbUrl = "https://graph.facebook.com/v2.8/140737133063683/posts?access_token=ACCESS_TOKEN_EXPRESS_PLATINUM_1";
						break;
					case 2:
						fbUrl = "https://graph.facebook.com/v2.8/1797412853835607/posts?access_token=ACCESS_TOKEN_EXPRESS_PLATINUM_2";
						break;
					case 3:
						fbUrl = "https://graph.facebook.com/v2.8/1762220724040047/posts?access_token=ACCESS_TOKEN_EXPRESS_PLATINUM_3";
						break;
					case 4:
						fbUrl = "https://graph.facebook.com/v2.8/572749346258408/posts?access_token=ACCESS_TOKEN_EXPRESS_PLATINUM_4";
						break;

					case 5:
						fbUrl = "https://graph.facebook.com/v2.8/1803815289903106/posts?access_token=ACCESS_TOKEN_EXPRESS_PLATINUM_5";
						break;

					case 6:
						fbUrl = "https://graph.facebook.com/v2.8/1252540878146651/posts?access_token=ACCESS_TOKEN_EXPRESS_PLATINUM_6";
						break;

					case 7:
						fbUrl = "https://graph.facebook.com/v2.8/364170310582952/posts?access_token=ACCESS_TOKEN_EXPRESS_PLATINUM_7";
						break;
					case 8:
						fbUrl = "https://graph.facebook.com/v2.8/313394535704729/posts?access_token=ACCESS_TOKEN_EXPRESS_PLATINUM_8";
						break;

					case 9:
						fbUrl = "https://graph.facebook.com/v2.8/1759442274322420/posts?access_token=ACCESS_TOKEN_EXPRESS_PLATINUM_9";
						break;
				}
				break;

			// PLUS_GOLD and PLUS_PLATINUM hold identical ten-entry tables. An edit to one list
			// must be copied to the other, or the two types will draw from different feeds.
			case PLUS_GOLD:
				switch (r) {
					case 0:
						// In both PLUS tables, indexes 0 to 3 use Graph API v2.6 and 4 to 9 use
						// v2.8. A version change has to be applied per entry.
						fbUrl = "https://graph.facebook.com/v2.6/876598282449210/posts?access_token=ACCESS_TOKEN_PLUS_0";
						break;
					case 1:
						fbUrl = "https://graph.facebook.com/v2.6/1605639029753991/posts?access_token=ACCESS_TOKEN_PLUS_1";
						break;
					case 2:
						fbUrl = "https://graph.facebook.com/v2.6/130163634058871/posts?access_token=ACCESS_TOKEN_PLUS_2";
						break;
					case 3:
						fbUrl = "https://graph.facebook.com/v2.6/1115637558456408/posts?access_token=ACCESS_TOKEN_PLUS_3";
						break;
					case 4:
						fbUrl = "https://graph.facebook.com/v2.8/199228880513483/posts?access_token=ACCESS_TOKEN_PLUS_4";
						break;

					case 5:
						fbUrl = "https://graph.facebook.com/v2.8/1670797226543798/posts?access_token=ACCESS_TOKEN_PLUS_5";
						break;

					case 6:
						fbUrl = "https://graph.facebook.com/v2.8/1089209021197335/posts?access_token=ACCESS_TOKEN_PLUS_6";
						break;

					case 7:
						fbUrl = "https://graph.facebook.com/v2.8/160234914438018/posts?access_token=ACCESS_TOKEN_PLUS_7";
						break;
					case 8:
						fbUrl = "https://graph.facebook.com/v2.8/306624113054679/posts?access_token=ACCESS_TOKEN_PLUS_8";
						break;

					case 9:
						fbUrl = "https://graph.facebook.com/v2.8/329680637396209/posts?access_token=ACCESS_TOKEN_PLUS_9";
						break;
				}
				break;

			case PLUS_PLATINUM:
				switch (r) {
					case 0:
						fbUrl = "https://graph.facebook.com/v2.6/876598282449210/posts?access_token=ACCESS_TOKEN_PLUS_0";
						break;
					case 1:
						fbUrl = "https://graph.facebook.com/v2.6/1605639029753991/posts?access_token=ACCESS_TOKEN_PLUS_1";
						break;
					case 2:
						fbUrl = "https://graph.facebook.com/v2.6/130163634058871/posts?access_token=ACCESS_TOKEN_PLUS_2";
						break;
					case 3:
						fbUrl = "https://graph.facebook.com/v2.6/1115637558456408/posts?access_token=ACCESS_TOKEN_PLUS_3";
						break;
					case 4:
						fbUrl = "https://graph.facebook.com/v2.8/199228880513483/posts?access_token=ACCESS_TOKEN_PLUS_4";
						break;

					case 5:
						fbUrl = "https://graph.facebook.com/v2.8/1670797226543798/posts?access_token=ACCESS_TOKEN_PLUS_5";
						break;

					case 6:
						fbUrl = "https://graph.facebook.com/v2.8/1089209021197335/posts?access_token=ACCESS_TOKEN_PLUS_6";
						break;

					case 7:
						fbUrl = "https://graph.facebook.com/v2.8/160234914438018/posts?access_token=ACCESS_TOKEN_PLUS_7";
						break;
					case 8:
						fbUrl = "https://graph.facebook.com/v2.8/306624113054679/posts?access_token=ACCESS_TOKEN_PLUS_8";
						break;

					case 9:
						fbUrl = "https://graph.facebook.com/v2.8/329680637396209/posts?access_token=ACCESS_TOKEN_PLUS_9";
						break;
				}
				break;

			case EXPRESS_GOLD:
				switch (r) {
					case 0:
						fbUrl = "https://graph.facebook.com/v2.6/1771610329791934/posts?access_token=ACCESS_TOKEN_EXPRESS_GOLD_0";
						break;
					case 1:
						fbUrl = "https://graph.facebook.com/v2.6/1629882017336582/posts?access_token=ACCESS_TOKEN_EXPRESS_GOLD_1";
						break;
					case 2:
						fbUrl = "https://graph.facebook.com/v2.6/703664599775732/posts?access_token=ACCESS_TOKEN_EXPRESS_GOLD_2";
						break;
					case 3:
						fbUrl = "https://graph.facebook.com/v2.6/1790909694462208/posts?access_token=ACCESS_TOKEN_EXPRESS_GOLD_3";
						break;
					case 4:
						fbUrl = "https://graph.facebook.com/v2.6/641117412708592/posts?access_token=ACCESS_TOKEN_EXPRESS_GOLD_4";
						break;

					case 5:
						fbUrl = "https://graph.facebook.com/v2.6/566275056872355/posts?access_token=ACCESS_TOKEN_EXPRESS_GOLD_5";
						break;

					case 6:
						fbUrl = "https://graph.facebook.com/v2.6/884221981686976/posts?access_token=ACCESS_TOKEN_EXPRESS_GOLD_6";
						break;

					case 7:
						fbUrl = "https://graph.facebook.com/v2.6/612614852247471/posts?access_token=ACCESS_TOKEN_EXPRESS_GOLD_7";
						break;
					case 8:
						fbUrl = "https://graph.facebook.com/v2.6/1096348127093497/posts?access_token=ACCESS_TOKEN_EXPRESS_GOLD_8";
						break;

					case 9:
						fbUrl = "https://graph.facebook.com/v2.6/1605788409748952/posts?access_token=ACCESS_TOKEN_EXPRESS_GOLD_9";
						break;
				}
				break;
		}
		return fbUrl;
	}

	/**
	 * Shared by every SIPProvider instance and writable from anywhere. Until something assigns
	 * another type, findFBurl picks from the EXPRESS_PLATINUM table.
	 */
	public static DialerType dT = DialerType.EXPRESS_PLATINUM;
}
