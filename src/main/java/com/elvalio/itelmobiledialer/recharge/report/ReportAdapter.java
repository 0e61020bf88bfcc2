/*
 * Renders each ReportObject as a row with a signed USD amount, gateway, description, who added it,
 * and a formatted time. Dates are millisecond strings; any that fail to parse show as the epoch. A
 * date header appears on the first row and on each row whose day differs from the row before it,
 * with today and yesterday labelled specially. That header logic relies on the list being in date
 * order, as processSecondUrl leaves it.
 */
package com.elvalio.itelmobiledialer.recharge.report;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ReportAdapter extends ArrayAdapter<ReportObject> {
    private static final String TAG = "ReportAdapter";
    /**
     * The same list object the activity owns; rows read it directly by position.
     */
    List<ReportObject> list;
    Context context;
    LayoutInflater inflater;

    public ReportAdapter(Context context, LayoutInflater inflater, List<ReportObject> list) {
        super(context, R.layout.recharge_share_report_item, list);
        this.context = context;
        this.inflater = inflater;
        this.list = list;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder = null;
        // Rows are recycled: a view is inflated and its child views cached in a ViewHolder tag
        // only when no old view is passed in.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.recharge_share_report_item, null);

            holder.content = (LinearLayout) view.findViewById(com.hbb20.R.id.content);
            holder.headerLayout = (LinearLayout) view.findViewById(R.id.header_layout);
            holder.header = (TextView) view.findViewById(R.id.header);
            holder.amountValue = (TextView) view.findViewById(R.id.amount_value);
            holder.rechargeBy = (TextView) view.findViewById(R.id.rechargeBy);
            holder.addedBy = (TextView) view.findViewById(R.id.addedBy);
            holder.time = (TextView) view.findViewById(com.hbb20.R.id.time);
            holder.date = (TextView) view.findViewById(R.id.date);
            holder.description = (TextView) view.findViewById(R.id.description);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        ReportObject o = list.get(position);
        // Negative amounts already carry "-" and show red; others get "+" and green, e.g. "12.5"
        // shows as "+12.5 USD".
        if (o.getAmount().startsWith("-")) {
            holder.amountValue.setText(o.getAmount() + " USD");
            holder.amountValue.setTextColor(context.getResources().getColor(R.color.red));
        } else {
            holder.amountValue.setText("+" + o.getAmount() + " USD");
            holder.amountValue.setTextColor(context.getResources().getColor(R.color.text_green));
        }

        holder.rechargeBy.setText("Recharge By:" + o.getGatewayType());
        holder.description.setText(o.getDescription());
        // For sent shared credit, the added-by text is cut from the description instead of taken
        // from addedBy.
        if (o.getGatewayType().contains("Share-Credit Sent")) {
            String temp = o.getDescription();
            Log.i(TAG, "temp "+temp );
            // skip the fixed-length prefix and keep the part before '/'
            temp = temp.substring(16);
            int index = temp.indexOf("/");
            if (index != -1)
                temp = temp.substring(0, index);
            holder.addedBy.setText(temp);
        } else {
            holder.addedBy.setText(o.getAddedBy());
        }

        String dateStr = o.getDate().split(" ")[0];
        Timestamp timestamp;
        try {
            // A non-numeric date falls back to 0, the epoch.
            long timestampLong = Long.parseLong(o.getDate());
            timestamp = new Timestamp(timestampLong);
        } catch (NumberFormatException e) {
            timestamp = new Timestamp(0);
        }
        Date date = new Date(timestamp.getTime());
        // hh with a gives a 12-hour clock, so 14:30 shows as 02:30 PM.
        SimpleDateFormat formattedDate = new SimpleDateFormat("dd/MM/yyyy hh:mm a");
        holder.date.setText(formattedDate.format(date));
        // The first row always gets a header.
        if (position == 0) {
            setDateHeader(holder, null, date, new SimpleDateFormat("dd-MM-yyyy"));
        } else {
            ReportObject reportObject = list.get(position - 1);
            String dateStrFromTimestamp = getDateStrFromTimeStamp(reportObject.getDate());
            String curDateStrFromTimeStamp = getDateStrFromTimeStamp(list.get(position).getDate());
            // The header must be hidden explicitly because a recycled view may still show one from
            // an earlier row.
            if (curDateStrFromTimeStamp.equals(dateStrFromTimestamp)) {
                holder.headerLayout.setVisibility(View.GONE);
            } else {
                // Days are compared as dd/MM/yyyy strings while the header text uses dd-MM-yyyy;
                // both use the default time zone.
                setDateHeader(holder, null, date, new SimpleDateFormat("dd-MM-yyyy"));
            }
        }

        return view;
    }

    /**
     * Same parse as in getView, reduced to a dd/MM/yyyy day string, with unparsable input mapped
     * to the epoch's day.
     */
    private String getDateStrFromTimeStamp(String timeStampStr) {
        Timestamp timestamp;
        try {
            long timestampLong = Long.parseLong(timeStampStr);
            timestamp = new Timestamp(timestampLong);
        } catch (NumberFormatException e) {
            timestamp = new Timestamp(0);
        }
        Date date = new Date(timestamp.getTime());
        SimpleDateFormat formattedDate = new SimpleDateFormat("dd/MM/yyyy");

        return formattedDate.format(date);
    }

    /**
     * dateStr is only logged; the label compares originalDate with now and with 24 hours earlier
     * in the given format, giving TODAY, YESTERDAY or the formatted date.
     */
    private void setDateHeader(ViewHolder holder, String dateStr, Date originalDate, DateFormat format) {
        try {
            Log.d(TAG, "getView: date: " + dateStr);
            Log.d(TAG, "getView:originalDate " + originalDate);

            String formattedDate = format.format(originalDate);
            Log.d(TAG, "getView: formattedDate " + formattedDate);

            String sDate = format.format(new Date());
            Log.d(TAG, "getView: today " + sDate);
            if (formattedDate.equals(sDate)) {
                formattedDate = "TODAY";
            } else {
                // 1000 * 60 * 60 * 24 is 86,400,000 ms, one day, which fits in an int.
                sDate = format.format(new Date(System.currentTimeMillis() - 1000 * 60 * 60 * 24));
                if (formattedDate.equals(sDate)) {
                    formattedDate = "YESTERDAY";
                }
            }


            holder.header.setText(formattedDate);
            // Visibility is set here so a recycled row whose header was hidden shows it again.
            holder.headerLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class ViewHolder {
        LinearLayout content;
        LinearLayout headerLayout;
        TextView header;
        TextView amountValue;
        TextView rechargeBy;
        TextView addedBy;
        TextView time;
        TextView date;
        TextView description;
    }
}
