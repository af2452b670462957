/*
 * Stand-in for Google's TapAndPay UserAddress (see ../TapAndPay.java): the card holder's address sent with a card.
 */
package com.google.android.gms.tapandpay.issuer;

import java.io.Serializable;

/**
 * Has no getters, so the fields set through Builder cannot be read back; Google's UserAddress
 * offers getters such as getName.
 */
public class UserAddress implements Serializable {
    private String name, address1, address2, locality, administrativeArea, countryCode, postalCode, phoneNumber;

    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private final UserAddress address = new UserAddress();

        public Builder setName(String name) { address.name = name; return this; }

        public Builder setAddress1(String address1) { address.address1 = address1; return this; }

        public Builder setAddress2(String address2) { address.address2 = address2; return this; }

        public Builder setLocality(String locality) { address.locality = locality; return this; }

        public Builder setAdministrativeArea(String administrativeArea) { address.administrativeArea = administrativeArea; return this; }

        public Builder setCountryCode(String countryCode) { address.countryCode = countryCode; return this; }

        public Builder setPostalCode(String postalCode) { address.postalCode = postalCode; return this; }

        public Builder setPhoneNumber(String phoneNumber) { address.phoneNumber = phoneNumber; return this; }

        public UserAddress build() { return address; }
    }
}
