/*
 * Holds one recharge report entry and parses the server's JSON reply into a list of them.
 * processSecondUrl expects a JSON array whose first object holds statusCode; on 0 it builds an
 * entry from each later object, keeping time both as a millisecond string for the adapter and as a
 * Date for sorting, then sorts the list newest first. processFirstUrl returns an empty string.
 */
package com.elvalio.itelmobiledialer.recharge.report;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportObject implements Comparable<ReportObject> {

    String addedBy;
    String amount;
    String date;
    String description;
    String rechargeDescription;
    String gatewayType;
    /**
     * Set from the same time value as date; the comparators use this field, and it is null unless
     * setDateNEW was called.
     */
    Date mDate;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDateNEW(Date date) {
        this.mDate = date;
    }

    public Date getDateNEW() {
        return mDate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getRechargeDescription() {
        return rechargeDescription;
    }

    public void setRechargeDescription(String rechargeDescription) {
        this.rechargeDescription = rechargeDescription;
    }

    public String getAddedBy() {
        return addedBy;
    }

    public void setAddedBy(String addedBy) {
        this.addedBy = addedBy;
    }

    public String getGatewayType() {
        return gatewayType;
    }

    public void setGatewayType(String gatewayType) {
        this.gatewayType = gatewayType;
    }

    public static String processFirstUrl() {
        String firstUrl = "";
        return firstUrl;
    }

    /**
     * Returns false only for a nonzero statusCode; an empty array, success, or a JSONException all
     * return true, and entries added before an exception stay in the list unsorted.
     */
    public static boolean processSecondUrl(int httpRequestType, String response, ArrayList<ReportObject> list) {

        Log.i("ReportObject", "secondResponse " + response);
        JSONArray respArray = null;
        try {
            respArray = new JSONArray(response);
            if (respArray.length() > 0) {
                int statusCode = respArray.getJSONObject(0).getInt("statusCode");

                if (statusCode == 0) {
                    // Index 0 is the status object, so entries start at 1; e.g.
                    // [{"statusCode":0},{...},{...}] yields two entries.
                    for (int i = 1; i < respArray.length(); i++) {
                        JSONObject rechargeJSON = respArray.getJSONObject(i);
                        ReportObject obj = new ReportObject();
                        obj.setDate(String.valueOf(rechargeJSON.getLong("time")));
                        obj.setDateNEW(new Date(rechargeJSON.getLong("time")));
                        obj.setDescription(rechargeJSON.getString("description"));
                        // String.valueOf(double) turns 5 into "5.0", and negatives keep their "-"
                        // sign for the adapter's colouring.
                        obj.setAmount(String.valueOf(rechargeJSON.getDouble("amount")));
                        obj.setGatewayType(rechargeJSON.getString("gatewayType"));
                        obj.setAddedBy(rechargeJSON.getString("addedBy"));
                        list.add(obj);
                    }
                    // Sorts the whole passed list, including entries it held before this call.
                    Collections.sort(list, ReportObject.ReportDateComparator);
                } else {
                    return false;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return true;
    }

    public static Comparator<ReportObject> ReportDateComparator = new Comparator<ReportObject>() {

        @Override
        public int compare(ReportObject o1, ReportObject o2) {
            // Reversed comparison puts the latest time first; every entry needs a Date set.
            return o2.getDateNEW().compareTo(o1.getDateNEW());
        }

    };

    @Override
    public int compareTo(ReportObject o) {
        Date o1Date = o.getDateNEW();
        if(o1Date == null){
            return 0;
        }
        if (mDate.compareTo(o1Date) < 0) {
            return 1;
        } else {
            return 0;
        }
    }
}
