/*
 * Feeds the widget's account list. The service hands each list a factory that holds the response
 * JSON; the factory parses it into accounts when the list asks for data. Each row shows the
 * account name and carries that account as JSON for the click template.
 */
package com.jalretia;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.google.gson.Gson;
import com.jalretia.QuickBalanceResponse.QuickBalanceData;

import java.util.ArrayList;
import java.util.List;

import org.sacu.mobile.R;

/**
 * Rows of the widget's account list, from the quick-balance response in the SERVICE_RESPONSE
 * extra. A tap on a row fills the list's ACCOUNT_SELECTED template with that account's JSON
 * (ACCOUNT_RESPONSE).
 */
public class QuickBalanceListViewService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The response text is taken once, here; each later onDataSetChanged parses that same text
        // again.
        return new AccountListFactory(getApplicationContext(), intent.getStringExtra("SERVICE_RESPONSE"));
    }

    static class AccountListFactory implements RemoteViewsFactory {
        private final Context context;
        private final String serviceResponse;
        private List<QuickBalanceData> accounts = new ArrayList<>();

        AccountListFactory(Context context, String serviceResponse) {
            this.context = context;
            this.serviceResponse = serviceResponse;
        }

        @Override
        public void onCreate() {
        }

        @Override
        public void onDataSetChanged() {
            // Parses on each data change; the list starts empty, so getCount is 0 until this has
            // run.
            accounts = new Gson().fromJson(serviceResponse, QuickBalanceResponse.class).getData();
        }

        @Override
        public void onDestroy() {
        }

        @Override
        public int getCount() {
            return accounts.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            QuickBalanceData account = accounts.get(position);
            RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.quick_balance_account_row);
            row.setTextViewText(R.id.account_name, account.getAccountName());
            Intent fillIn = new Intent();
            fillIn.putExtra("ACCOUNT_RESPONSE", new Gson().toJson(account));
            // Only the name view is clickable; the fill-in extra is merged into the list's click
            // template.
            row.setOnClickFillInIntent(R.id.account_name, fillIn);
            return row;
        }

        @Override
        public RemoteViews getLoadingView() {
            // null lets the widget host show its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, which stay stable only while the parsed list keeps its
            // order.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }
}
