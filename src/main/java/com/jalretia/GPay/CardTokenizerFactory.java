/*
 * Chooses the CardTokenizer implementation for a wallet provider name, building the PSCU and
 * ciphertext services on the main activity instance.
 */
package com.jalretia.GPay;

import android.widget.Toast;

import com.jalretia.BankingApplication;
import com.jalretia.Log;
import com.jalretia.MainActivity;

public class CardTokenizerFactory {
    private static final String TAG = "CardTokenizerFactory";
    public static final String WALLET_PROVIDER_PSCU = "PSCU";
    public static final String WALLET_PROVIDER_CLIENT_ID = "WALLET_PROVIDER_CLIENT_ID";
    public static final String WALLET_PROVIDER_VISA_SDK = "VISA_SDK";
    public static final String WALLET_PROVIDER_CIPHERTEXT = "CIPHERTEXT";

    /**
     * clientId is only logged. An unmatched name returns null; a null name throws
     * NullPointerException from the string switch, which is caught here and reported with an
     * "Error initializing GPay" toast before null is returned.
     */
    public static CardTokenizer createInstance(String walletProviderName, String clientId) {
        CardTokenizer cardTokenizer = null;
        Log.info(TAG, "DigitalWalletFactory.createInstance(" + walletProviderName + ", " + clientId + ")");
        try {
            switch (walletProviderName) {
                case WALLET_PROVIDER_VISA_SDK:
                    cardTokenizer = new VisaSdkService();
                    break;
                case WALLET_PROVIDER_PSCU:
                    cardTokenizer = new PscuService(MainActivity.getInstance());
                    break;
                case WALLET_PROVIDER_CIPHERTEXT:
                    cardTokenizer = new CiphertextService(MainActivity.getInstance());
                    break;
            }
        } catch (Exception e) {
            Toast.makeText(BankingApplication.getAppContext(),
                    "Error initializing GPay",
                    Toast.LENGTH_LONG).show();
            Log.errorThrowable(TAG, "Error initializing GPay: " + e.getMessage(), e);
        }

        return cardTokenizer;

    }
}
