/*
 * Fills a RecyclerView with the packages that can be bought, one row per package. Each row shows
 * the name, minutes, price, validity, subtitle and a thumbnail, and tapping the visible part
 * expands or collapses a hidden part with the buy button. A buy tap is passed to the listener set
 * through setOnBuyButtonClick, which may be set at any time because it is read on each tap.
 */
package com.elvalio.itelmobiledialer.packages;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.util.ArrayList;

public class AvailablePackageAdapter extends RecyclerView.Adapter<AvailablePackageAdapter.ViewHolder>
{
    private ArrayList<Package> packages;
    private Activity activity;
    /**
     * Stays null until setOnBuyButtonClick is called; buy taps are ignored while it is null.
     */
    private OnBuyButtonClick onBuyButtonClick;

    public AvailablePackageAdapter(ArrayList<Package> packages, Activity activity)
    {
        this.packages = packages;
        this.activity = activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.available_package_row, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        final Package packageInPos = packages.get(position);

        String packageName = packageInPos.getPackageName();

        // Minutes are appended unless empty or "0"; a name "Gold" with minutes "100" becomes "Gold
        // - 100 min".
        if (!TextUtils.isEmpty(packageInPos.getPackageMins()) && !packageInPos.getPackageMins().equals("0"))
        {
            packageName += " - " + packageInPos.getPackageMins() + " min";
        }


        holder.packageNameAndMint.setText(packageName);

        // The leading empty string makes the + a string join even if the getters return
        // non-strings, e.g. "$" and 5 give "$5".
        String priceText = "" + packageInPos.getCurrencySymbol() + packageInPos.getTotalPackageValue();
        holder.price.setText(priceText);

        String validityText = "* Valid for " + packageInPos.getValidityPeriod() + " days";
        holder.validity.setText(validityText);

        // The description text is only set when the subtitle has text.
        if (!TextUtils.isEmpty(packageInPos.getSubtitle()))
        {
            String descriptionText = "* " + packageInPos.getSubtitle();
            holder.description.setText(descriptionText);
        }

        // Glide loads the thumbnail and shows package_up when the load fails.
        Glide.with(activity)
                .load(packageInPos.getThumbnail())
                .error(R.drawable.package_up)
                .into(holder.thumbnail);

        // Toggles the hidden part and switches the arrow between right and down to match.
        holder.visibleLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (holder.hiddenLayout.getVisibility() == View.VISIBLE)
                {
                    holder.hiddenLayout.setVisibility(View.GONE);
                    holder.arrow.setImageResource(R.drawable.right_arrow_theme);
                }
                else
                {
                    holder.hiddenLayout.setVisibility(View.VISIBLE);
                    holder.arrow.setImageResource(R.drawable.right_down);
                }

            }
        });

        // packageInPos is captured here, so the tap always reports the package bound to this row
        // at bind time.
        holder.buyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (onBuyButtonClick != null)
                {
                    onBuyButtonClick.onBuyClick(packageInPos);
                }
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return packages.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder
    {
        ImageView arrow, thumbnail;
        TextView packageNameAndMint, price, validity, description;
        LinearLayout hiddenLayout, visibleLayout;
        Button buyButton;

        /**
         * Looks up the row views once, so binding does not repeat findViewById.
         */
        public ViewHolder(View itemView)
        {
            super(itemView);
            arrow = itemView.findViewById(R.id.arrow);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            packageNameAndMint = itemView.findViewById(R.id.package_name_and_mint);
            price = itemView.findViewById(R.id.package_price);

            buyButton = itemView.findViewById(R.id.buy_btn);
            validity = itemView.findViewById(R.id.validity_text);
            description = itemView.findViewById(R.id.allowed_text);
            hiddenLayout = itemView.findViewById(R.id.hidden_layout);
            visibleLayout = itemView.findViewById(R.id.visible_layout);
        }
    }

    public void setOnBuyButtonClick(OnBuyButtonClick onBuyButtonClick)
    {
        this.onBuyButtonClick = onBuyButtonClick;
    }
}
