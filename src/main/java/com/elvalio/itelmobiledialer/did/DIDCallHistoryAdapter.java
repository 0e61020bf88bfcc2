/*
 * Binds a list of call records to list rows. Each row shows the other party's contact name or
 * number, a circular contact photo, the cost, the duration, a 12-hour time with a coloured am/pm,
 * and a date header shown only on the first row of each day. The other party is whichever of
 * originator and terminator differs from the username read from shared preferences at
 * construction. Names and photos are fetched through ContactEngine once per number and kept in the
 * adapter's own maps. Rows reuse views through a holder stored as the view tag. Headers come from
 * comparing each record's day with the previous record's, so grouping is correct only when the
 * list is ordered by day.
 */
package com.elvalio.itelmobiledialer.did;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class DIDCallHistoryAdapter extends BaseAdapter {
    private String TAG = "DIDCallHistoryAdapter";
    private ArrayList<CallHistory> callHistories;
    private Context context;
    /**
     * Maps a phone number to its looked-up name. Null results are stored too, so a number without
     * a contact is not looked up again.
     */
    private HashMap<String, String> nameCache;
    /**
     * Maps a phone number to its uncropped contact photo, or to null when there is none. The
     * circle crop is redone on every bind.
     */
    private HashMap<String,Bitmap> imageCache;
    /**
     * Read once at construction, and empty when the preference is absent. getOtherPersonNumber
     * compares against it to pick the other side of each call.
     */
    private String userName;
    public DIDCallHistoryAdapter(ArrayList<CallHistory> callHistories,Context context) {
        this.callHistories = callHistories;
        this.context = context;
        nameCache = new HashMap<>();
        imageCache = new HashMap<>();
        userName = context.getSharedPreferences("MobileDialer",
                Context.MODE_PRIVATE).getString(
                "username", "");
    }

    @Override
    public int getCount() {
        return callHistories.size();
    }

    @Override
    public CallHistory getItem(int i) {
        return callHistories.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        CallHistoryViewHolder callHistoryViewHolder;
        // A new row is inflated only when no recycled view is passed in. Otherwise the holder that
        // getCallHistoryViewHolder attached as the tag is read back.
        if(view==null){
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.did_call_history_item,null);
            callHistoryViewHolder = getCallHistoryViewHolder(view);
        }else{
            callHistoryViewHolder  = (CallHistoryViewHolder) view.getTag();
        }
        CallHistory callHistory = callHistories.get(i);
        String otherPersonNumber = getOtherPersonNumber(callHistory);

        String name = getName(otherPersonNumber);
        // Falls back to the raw number when the contact lookup gives null or an empty string.
        if(name!=null&&!name.equals("")){
            callHistoryViewHolder.contactName.setText(name);
        }else{
            callHistoryViewHolder.contactName.setText(otherPersonNumber);
        }

        // The cost string is shown as stored, with only a "$" prefix and no number formatting.
        String callCost = "$"+callHistory.getCallCost();
        callHistoryViewHolder.cost.setText(callCost);
        String connectTime = callHistory.getConnectTime();
        // The raw connect time set here is replaced further down by the formatted, coloured time.
        callHistoryViewHolder.connectTime.setText(connectTime);
        String durationText = getDurationText(callHistory.getDuration());
        callHistoryViewHolder.duration.setText(durationText);

        Bitmap imageBitmap = getImageBitmap(otherPersonNumber);
        callHistoryViewHolder.contactImage.setImageBitmap(imageBitmap);
        String headerString = getHeaderString(callHistory.getConnectTime());
        boolean isHeader = isHeader(headerString,i);
        // The header is cleared and hidden on non-header rows because a recycled view may still
        // show a header from an earlier position.
        if(isHeader){
            callHistoryViewHolder.dateHeader.setVisibility(View.VISIBLE);
            callHistoryViewHolder.dateHeader.setText(headerString);
        }else {
            callHistoryViewHolder.dateHeader.setVisibility(View.GONE);
            callHistoryViewHolder.dateHeader.setText("");
        }

        String timeText = getTimeText(callHistory.getConnectTime());
        Spannable spannable = new SpannableString(timeText);
        // colour the trailing am/pm suffix
        if (timeText.length() >= 2) {
            spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#d45600")),timeText.length()-2,timeText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        callHistoryViewHolder.connectTime.setText(spannable);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-mm-dd HH:mm:ss");
        try {
            Date date  = formatter.parse(connectTime);
            Log.d(TAG, "getView: "+date.getYear());
        } catch (ParseException e) {
        }

        return view;
    }

    /**
     * Position 0 always shows a header. Any other row shows one only when its day string differs
     * from the previous record's. Two unparseable times both give "", so they fall under one
     * shared (empty) header.
     */
    private boolean isHeader(String headerString, int position) {
        if(position == 0){
            return true;
        }else{
            String headerStringPrev = getHeaderString(callHistories.get(position-1).getConnectTime());
            if(!headerString.equals(headerStringPrev)){
                return  true;
            }else
                return false;
        }
    }

    /**
     * Formats the clock part of "yyyy-MM-dd HH:mm:ss" as zero-padded 12-hour time. For example,
     * "2023-03-12 14:05:09" gives HOUR 2, MINUTE 5 and AM_PM 1, so the result is "02:05pm", and
     * seconds are not part of it. Midnight gives HOUR 0, which becomes "12:00am". Unparseable
     * input returns "".
     */
    private String getTimeText(String time) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date  = formatter.parse(time);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            int hour = calendar.get(Calendar.HOUR);
            // Calendar.HOUR gives 0 for twelve o'clock
            if (hour == 0) {
                hour = 12;
            }
            int min = calendar.get(Calendar.MINUTE);
            int sec = calendar.get(Calendar.SECOND);
            int period = calendar.get(Calendar.AM_PM);

            String hourString = hour < 10 ? "0"+hour:String.valueOf(hour);
            String minString  = min<10 ? "0"+min:String.valueOf(min);


            String timeText = hourString+":"+minString;
            timeText += period== 1?"pm":"am";

            return timeText;
        }catch (ParseException e){
            return "";
        }
    }

    /**
     * Turns a connect time into a day label, for example "2023-03-12 14:14:50" into "12 Mar 2023",
     * with the month abbreviated in the default locale. Returns "" when parsing fails. isHeader
     * compares these labels.
     */
    private String getHeaderString(String connectTime) {
        String dateText = "";
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat formatter2 = new SimpleDateFormat("dd MMM yyyy");
        try {
            Date date  = formatter.parse(connectTime);
            dateText = formatter2.format(date);
        } catch (ParseException e) {
        }
        return dateText;
    }

    @Nullable
    private String getName(String number) {
        String name = null;
        if(!nameCache.containsKey(number)){
            name = ContactEngine.getContactNamefromNumber(this.context, number);
            nameCache.put(number,name);
        }else{
            name =  nameCache.get(number);
        }
        return name;
    }

    /**
     * Creates a new ViewHolder with initializations
     */
    @NonNull
    private CallHistoryViewHolder getCallHistoryViewHolder(View convertView) {
        CallHistoryViewHolder callHistoryViewHolder = new CallHistoryViewHolder();
        callHistoryViewHolder.contactName = convertView.findViewById(R.id.contact_name);
        callHistoryViewHolder.contactImage = convertView.findViewById(R.id.contact_image);
        callHistoryViewHolder.duration = convertView.findViewById(R.id.duration);
        callHistoryViewHolder.connectTime  = convertView.findViewById(R.id.connect_time);
        callHistoryViewHolder.cost = convertView.findViewById(R.id.cost);
        callHistoryViewHolder.dateHeader = convertView.findViewById(R.id.date_header);
        convertView.setTag(callHistoryViewHolder);
        return callHistoryViewHolder;
    }

    /**
     * Takes the photo from the cache, or from ContactEngine on the first request for a number.
     * When there is no photo, it decodes the default person icon instead. Either way the result is
     * cropped to a new circular bitmap on each call, so every bind allocates fresh bitmaps.
     */
    private Bitmap getImageBitmap(String number) {
        Bitmap image;

        if(!imageCache.containsKey(number)){
            image = ContactEngine.loadContactPhoto(this.context, number);
            imageCache.put(number,image);
        }else{
            image =  imageCache.get(number);
        }
        if(image == null){
            image = BitmapFactory.decodeResource(context.getResources(),R.drawable.person_icon_large);
            image = transformToCircle(image);
        }else{
            image = transformToCircle(image);
        }

        return image;
    }

    /**
     * Takes a duration in whole seconds as text. "45" gives "45s". "125" gives 125/60 = 2 and
     * 125%60 = 5, so "2m 5s". Non-numeric text gives "".
     */
    private String getDurationText(String duration) {
        try{
            int seconds = Integer.parseInt(duration);
            if(seconds<60){
                return seconds+"s";
            }else {
                int min = seconds/60;
                int remainingSec = seconds%60;
                return min+"m "+remainingSec+"s";
            }
        }catch (NumberFormatException e){
            return "";
        }
    }

    /**
     * When the originator is not the logged-in user, the call came from the other party, so the
     * originator is returned. Otherwise the user placed the call, and the terminator is returned.
     */
    private String getOtherPersonNumber(CallHistory callHistory){
        if (!callHistory.getOriginator().equals(this.userName)) {
            return callHistory.getOriginator();
        }else {
            return callHistory.getTerminator();
        }
    }

    /**
     * Crops the centred square whose side is the shorter edge, then paints it as a filled circle
     * of that diameter. For a 300x200 photo, min is 200 and the crop starts at x 50, y 0. The
     * circle has radius 100 and is centred at (100,100). CLAMP tiling only matters at the edges,
     * since the shader bitmap matches the output size.
     */
    private  Bitmap transformToCircle(Bitmap bitmapOfPhoto) {
        int min  = Math.min(bitmapOfPhoto.getWidth(),bitmapOfPhoto.getHeight());
        Bitmap squaredBitmap = Bitmap.createBitmap(bitmapOfPhoto,(bitmapOfPhoto.getWidth() - min) / 2,
                (bitmapOfPhoto.getHeight() - min) / 2,
                min,
                min);

        Bitmap output = Bitmap.createBitmap(min, min,  bitmapOfPhoto.getConfig());

        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setAntiAlias(true);

        float radius = min/2.f;
        canvas.drawCircle(radius, radius, radius, paint);

        return output;
    }

    /**
     * Caches the row's child views so a recycled row skips findViewById.
     */
    private static class CallHistoryViewHolder{

        public TextView contactName;
        public ImageView contactImage;
        public TextView duration;
        public TextView connectTime;
        public TextView cost;
        public TextView dateHeader;
    }
}
