/*
 * Gson fills these fields from the quick-balance JSON by field name, so a field missing from the
 * JSON stays null, or false for showLockCard, since nothing here sets them. The result code and
 * refresh interval stay raw strings, and each account row is a nested QuickBalanceData whose
 * toString joins its fields into one line.
 */
package com.jalretia;

import java.util.List;

/**
 * The bank's answer to the quick-balance request (Gson): a ResultCode name, the widget's refresh
 * interval in minutes, and one entry per account.
 */
public class QuickBalanceResponse {
    private String resultCode;
    /**
     * Kept as the JSON's text, so a caller must parse it into minutes itself and handle null or
     * non-numeric values.
     */
    private String refreshMinutes;
    private List<QuickBalanceData> data;

    public String getResultCode() {
        return resultCode;
    }

    public String getRefreshMinutes() {
        return refreshMinutes;
    }

    public List<QuickBalanceData> getData() {
        return data;
    }

    public static class QuickBalanceData {
        private String accountId;
        private String accountName;
        private String balance;
        private String balanceLabel;
        private String asOfDate;
        private boolean showLockCard;

        public String getAccountId() {
            return accountId;
        }

        public String getAccountName() {
            return accountName;
        }

        public String getBalance() {
            return balance;
        }

        public String getBalanceLabel() {
            return balanceLabel;
        }

        public String getAsOfDate() {
            return asOfDate;
        }

        public boolean isShowLockCard() {
            return showLockCard;
        }

        @Override
        public String toString() {
            // A null field prints as the word null, e.g. a row without a name reads "A1 null:
            // ...".
            return accountId + " " + accountName + ": " + balanceLabel + " " + balance + " as of " + asOfDate;
        }
    }
}
