/*
 * Shows the purchases reported by the in-app purchase service as a vertical list, one row per
 * purchase with its SKU id and order id. Each row has a button that consumes that purchase and
 * then asks for the purchase list again. The adapter owns the service and starts the first query
 * when it is built. Each successful query result replaces the rows. A debug button sends a test
 * message through the application's analytics.
 */
package com.prilarex.cards.app.iap;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.prilarex.android.iap.google.GoogleClientIAPService;
import com.prilarex.android.util.iap.ClientIAPService;
import com.prilarex.cards.R;
import com.prilarex.cards.app.application.CardsApplication;
import com.prilarex.utils.Callback;
import com.prilarex.utils.Pair;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IAPBrowserActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_iap_browser);
        RecyclerView rv = (RecyclerView)findViewById(R.id.iap_recycler_view);
        // Building the adapter starts the purchase query at once, so the list begins empty and
        // fills when the callback arrives.
        rv.setAdapter(new IAPAdapter(this));
        rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        View sendMessageButton = findViewById(R.id.debug_send_message_button);
        sendMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CardsApplication.getAnalytics().sendMessage("Test message");
            }
        });
    }

    /**
     * Looks up the title text and the row button once for each inflated row, so binding does not
     * search the view tree again.
     */
    static class IAPViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        ImageButton button;

        public IAPViewHolder(View itemView) {
            super(itemView);
            textView = (TextView)itemView.findViewById(R.id.title_text_view);
            button = (ImageButton)itemView.findViewById(R.id.delete_button);
        }
    }

    /**
     * One adapter instance is the click listener for every row button and the callback for every
     * purchase query.
     */
    static class IAPAdapter extends RecyclerView.Adapter<IAPViewHolder> implements View.OnClickListener, Callback<Pair<Boolean, Iterable<ClientIAPService.PurchasedSKU>>> {
        /**
         * Changed only in call(); getItemCount and onBindViewHolder read it, so the list must be
         * complete before notifyDataSetChanged runs.
         */
        private List<ClientIAPService.PurchasedSKU> skus = Lists.newArrayList();
        private final ClientIAPService iapService;

        public IAPAdapter(Activity activity) {
            iapService = new GoogleClientIAPService(activity, "YOUR_BASE64_ENCODED_LICENSE_PUBLIC_KEY");
            // Passes itself as the callback, so the result is handled in call().
            iapService.getPurchasedSKUs(this);
        }

        @Override
        public IAPViewHolder onCreateViewHolder(ViewGroup vg, int i) {
            View v = LayoutInflater.from(vg.getContext()).inflate(R.layout.iap_browser_list_item, vg, false);
            return new IAPViewHolder(v);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(IAPViewHolder vh, int i) {
            ClientIAPService.PurchasedSKU sku = skus.get(i);
            vh.textView.setText(sku.getSKUId() + ": " + sku.getOrderId());
            // Rows are recycled for other positions, so the shared listener and the tag naming
            // this row's SKU are set again on every bind.
            vh.button.setOnClickListener(this);
            vh.button.setTag(sku);
        }

        @Override
        public int getItemCount() {
            return skus.size();
        }

        @Override
        public void call(Pair<Boolean, Iterable<ClientIAPService.PurchasedSKU>> result) {
            // When the query fails, the previous rows stay as they are and nothing is redrawn.
            if (result.first) {
                skus.clear();
                Iterables.addAll(skus, result.second);
                Logger.getLogger(IAPBrowserActivity.class.getName()).log(Level.INFO, "Got {0} items", skus.size());
                // Redraws the whole list, because any number of rows may have been added or
                // removed.
                notifyDataSetChanged();
            }
        }

        @Override
        public void onClick(View v) {
            ClientIAPService.PurchasedSKU sku  = (ClientIAPService.PurchasedSKU)v.getTag();
            // The consume result is not checked: the list is queried again either way, so a failed
            // consume just shows the same rows again.
            iapService.consumeSKU(sku, new Callback<Boolean>() {
                @Override
                public void call(Boolean value) {
                    iapService.getPurchasedSKUs(IAPAdapter.this);
                }
            });
        }
    }
}
