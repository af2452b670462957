/*
 * Declares the operations each wallet card tokenizer implements; CardProviderSelector passes the
 * page's JSON requests and the wallet activity results to them.
 */
package com.jalretia.GPay;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest;

public interface  CardTokenizer {
    void init(Bundle bundle);
    void addToWallet(String data); // data is json data
    void pushToWallet(PushTokenizeRequest request);
    void isCardInWallet(String data);
    void getEncryptedCardDataCompletionHandler(String data);
    void walletInit(String data);
    void onActivityResultHandler(int request, int result, Intent data);
}
