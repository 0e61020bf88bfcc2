/*
 * Callbacks for the results of package requests: subscribed list, available list, a completed
 * subscription, or a failure message.
 */
package com.elvalio.itelmobiledialer.packages;

import java.util.ArrayList;

public interface OnPackageApiResponse
{
    void onSubscribedPackageResponse(ArrayList<Package> packages);

    void onAvailablePackageResponse(ArrayList<Package> packages);

    void onPackageSubscribed(String msg);

    void onFailed(String msg);
}
