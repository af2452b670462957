package com.jalretia.GPay;

import androidx.fragment.app.FragmentActivity;

/**
 * The PSCU wallet provider. Its card data comes the same way as CIPHERTEXT's: the page is asked
 * for the encrypted card (getEncryptedCardData) and answers through
 * getEncryptedCardDataCompletionHandler, whose opaque card is pushed to Google Pay.
 */
public class PscuService extends CiphertextService {

    public PscuService(FragmentActivity issuerClass) {
        super(issuerClass);
    }
}
