/*
 * Holds a picked contact's name, phone numbers and email addresses, with Gson SerializedName keys
 * for the JSON field names. ContactService fills one through the setters and add methods.
 */
package com.jalretia;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Contact {
    @SerializedName("firstName")
    private String firstName;

    @SerializedName("lastName")
    private String lastName;

    @SerializedName("phoneNumbers")
    private ArrayList<PhoneNumber> phoneNumbers;

    @SerializedName("emailAddresses")
    private ArrayList<Email> emailAddresses;

    /**
     * The lists start empty, so the add methods need no null check, and a contact with no phones
     * or emails still has empty lists.
     */
    public Contact() {
        phoneNumbers = new ArrayList<>();
        emailAddresses = new ArrayList<>();
    }

    public void addEmail(Contact.Email item) {
        emailAddresses.add(item);
    }

    public void addPhoneNumber(Contact.PhoneNumber item) {
        phoneNumbers.add(item);
    }

    public void setFirstName(String value) {
        firstName = value;
    }

    public void setLastName(String value) {
        lastName = value;
    }

    /**
     * Its fields carry no SerializedName, so Gson uses the field names number and label.
     */
    public static class PhoneNumber {
        private String number;
        private String label;

        public void setNumber(String value) {
            number = value;
        }

        public void setLabel(String value) {
            label = value;
        }
    }

    public static class Email {
        @SerializedName("label")
        private String label;

        @SerializedName("value")
        private String value;

        public void setLabel(String value) {
            label = value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

}
