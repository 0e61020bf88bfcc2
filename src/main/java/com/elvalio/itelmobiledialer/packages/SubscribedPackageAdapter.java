/*
 * Binds a list of subscribed packages to rows that show a thumbnail, the package name and the
 * remaining minutes. The adapter keeps the given list reference and reads it in every bind.
 */
package com.elvalio.itelmobiledialer.packages;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.util.ArrayList;

public class SubscribedPackageAdapter extends RecyclerView.Adapter<SubscribedPackageAdapter.ViewHolder> {

    private ArrayList<Package> packages;
    private Activity activity;

    public SubscribedPackageAdapter(ArrayList<Package> packages, Activity activity) {

        this.packages = packages;
        this.activity = activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View root = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.subscribed_package_row, parent, false);

        return new ViewHolder(root);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        Package packageObject = packages.get(position);
        // Glide loads the thumbnail source asynchronously and shows the package_up drawable if
        // loading fails.
        Glide.with(activity).load(packageObject.getThumbnail()).error(R.drawable.package_up).into(holder.thumbnail);
        holder.packageName.setText(packageObject.getPackageName());
        String min = "";
        String remaining = "";

        // availableMins takes precedence over unUsedMin. For example, availableMins "" and
        // unUsedMin "30" gives "30 Minutes" and "remaining". When both are empty, both texts are
        // set to "", so a recycled row does not keep old values.
        if (!TextUtils.isEmpty(packageObject.getAvailableMins())) {

            min = packageObject.getAvailableMins() + " Minutes";
            remaining = "remaining";
        } else if (!TextUtils.isEmpty(packageObject.getUnUsedMin())) {

            min = packageObject.getUnUsedMin() + " Minutes";
            remaining = "remaining";
        }

        holder.remainingMinute.setText(min);
        holder.remainingText.setText(remaining);
    }

    @Override
    public int getItemCount() {

        // The list must not be null, since size is called on it directly.
        return packages.size();
    }

    /**
     * Looks up the row's views once when the row is inflated, so onBindViewHolder only sets their
     * content.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbnail;
        TextView packageName;
        TextView remainingMinute;
        TextView remainingText;

        public ViewHolder(View itemView) {

            super(itemView);

            thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
            packageName = (TextView) itemView.findViewById(R.id.package_name);
            remainingMinute = (TextView) itemView.findViewById(R.id.minutes_remaining);
            remainingText = (TextView) itemView.findViewById(R.id.remaining_text);
        }
    }
}
