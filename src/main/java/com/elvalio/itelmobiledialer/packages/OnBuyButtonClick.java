/*
 * Callback for a buy tap on a package row, given the chosen package.
 */
package com.elvalio.itelmobiledialer.packages;

public interface OnBuyButtonClick
{
    void onBuyClick(Package selectedPackage);
}
