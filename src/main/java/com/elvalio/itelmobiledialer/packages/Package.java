/*
 * Plain data holder for one package record: identity, name, value, minutes, currency, group,
 * validity and usage figures. Every value, including amounts, minutes and dates, is kept as the
 * String given to its setter, with no parsing or checks, so callers convert when they need numbers
 * or dates.
 */
package com.elvalio.itelmobiledialer.packages;

public class Package {

    /**
     * No field has an initializer, so every getter returns null until its setter has been called.
     */
    private String packageID;
    private String packageName;
    /**
     * Stored as text only; sorting or summing by value needs the caller to parse it.
     */
    private String totalPackageValue;
    private String autoRenew;
    private String activationDate;
    private String deActivationDate;
    private String validityPeriod;
    private String thumbnail;
    private String groupID;
    private String groupName;
    private String subtitle;
    private String packageType;
    private String packageMins;
    private String currencySymbol;
    private String destinationCodes;
    private String unUsedMin;
    /**
     * packageMins, unUsedMin and availableMins are independent strings; the class keeps no
     * relation between them, so setting one never changes the others.
     */
    private String availableMins;
    private String validTill;
    private String unUsedBalance;

    /**
     * The empty constructor lets callers create the object first and fill it one setter at a time.
     */
    public Package() {
    }

    public String getPackageID() {
        return packageID;
    }

    public void setPackageID(String packageID) {
        this.packageID = packageID;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getTotalPackageValue() {
        return totalPackageValue;
    }

    public void setTotalPackageValue(String totalPackageValue) {
        this.totalPackageValue = totalPackageValue;
    }

    public void setAutoRenew(String autoRenew) {
        this.autoRenew = autoRenew;
    }

    public void setActivationDate(String activationDate) {
        this.activationDate = activationDate;
    }

    public void setDeActivationDate(String deActivationDate) {
        this.deActivationDate = deActivationDate;
    }

    public String getValidityPeriod() {
        return validityPeriod;
    }

    public void setValidityPeriod(String validityPeriod) {
        this.validityPeriod = validityPeriod;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setPackageType(String packageType) {
        this.packageType = packageType;
    }

    public String getPackageMins() {
        return packageMins;
    }

    public void setPackageMins(String packageMins) {
        this.packageMins = packageMins;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }

    public void setDestinationCodes(String destinationCodes) {
        this.destinationCodes = destinationCodes;
    }

    public String getUnUsedMin() {
        return unUsedMin;
    }

    public void setUnUsedMin(String unUsedMin) {
        this.unUsedMin = unUsedMin;
    }

    public String getAvailableMins() {
        return availableMins;
    }

    public void setAvailableMins(String availableMins) {
        this.availableMins = availableMins;
    }

    public void setValidTill(String validTill) {
        this.validTill = validTill;
    }

    public void setUnUsedBalance(String unUsedBalance) {
        this.unUsedBalance = unUsedBalance;
    }
}
