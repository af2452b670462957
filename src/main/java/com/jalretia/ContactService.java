/*
 * Picks one contact from the device and returns its name, emails and phone numbers as a Contact
 * through a callback. onCreate, run as a lifecycle observer, registers the PickContact launcher,
 * so it must run before requestContact. requestContact stores the callback and a fresh Contact,
 * then either shows the permission disclosure or launches the picker. The picker result goes to
 * handleContactPicked, which looks up the contact id and fills the shared contact field through
 * readName, readEmails and readPhoneNumbers before calling back.
 */
package com.jalretia;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import org.sacu.mobile.R;

public class ContactService implements DefaultLifecycleObserver {
    private final String tag = "ContactService";
    private final ActivityResultRegistry registry;
    private final Context context;
    /**
     * Null until onCreate registers it; requestContact launches through it.
     */
    private ActivityResultLauncher<Void> launcher;
    /**
     * Replaced on each requestContact; the read methods add to it, so they rely on requestContact
     * having run first.
     */
    private Contact contact;
    /**
     * Called once a picked contact has been read; package-private.
     */
    GetContactCallbackInterface callback;

    public ContactService(ActivityResultRegistry registry, Context context) {
        this.registry = registry;
        this.context = context;
    }

    /**
     * Called by the launcher with the picked contact's URI. A null URI, which PickContact returns
     * when no contact was chosen, or an empty cursor ends here without calling back.
     */
    private void handleContactPicked(Uri contactUri) {
        try {
            ContentResolver resolver = this.context.getContentResolver();
            if (contactUri != null) {
                Cursor cursor1 = resolver.query(contactUri, null, null, null, null);
                if (cursor1 != null && cursor1.moveToFirst()) {
                    String idKey = ContactsContract.Contacts._ID;
                    String id = cursor1.getString(cursor1.getColumnIndexOrThrow(idKey));
                    // Name and emails are always queried; phones only when HAS_PHONE_NUMBER is
                    // positive, which skips the query for contacts without numbers.
                    readName(resolver, id);
                    readEmails(resolver, id);
                    String numberKey = ContactsContract.Contacts.HAS_PHONE_NUMBER;
                    int hasNumber = cursor1.getInt(cursor1.getColumnIndexOrThrow(numberKey));
                    if (hasNumber > 0) {
                        readPhoneNumbers(resolver, id);
                    }
                    cursor1.close();
                    // The callback fires only after every read succeeds; any exception is logged
                    // and the caller is not called back.
                    if (this.callback != null)
                        notifyCallback();
                }
            }
        } catch (Exception e) {
            Log.error(tag, e.getLocalizedMessage());
        }
    }

    private void notifyCallback() {
        this.callback.onContactRetrieved(this.contact);
    }

    /**
     * Casts the activity held in MainActivity.activityRef, since PermissionsPrompt is given an
     * Activity rather than this service's context.
     */
    private void requestContactsPermission() {
        try {
            // Only the disclosure prompt is shown; the picker is not launched here.
            PermissionsPrompt promptInstance = new PermissionsPrompt(
                    (Activity) MainActivity.activityRef.get(),
                    MainActivity.getAppContext().getString(R.string.prominent_disclosure_title_contacts),
                    MainActivity.getAppContext().getString(R.string.prominent_disclosure_contacts),
                    new String[]{Manifest.permission.READ_CONTACTS},
                    MainActivity.READ_CONTACTS_PERMISSION_REQUEST_CODE);
            promptInstance.showPrompt();
        } catch (Exception e) {
            Log.error(tag, e.getLocalizedMessage());
        }
    }

    /**
     * Adds one Contact.Email per email row whose CONTACT_ID matches, so addresses from all raw
     * contacts linked to this contact are included and repeats are kept.
     */
    private void readEmails(ContentResolver resolver, String contactId) {
        String[] projection = new String[]{
            ContactsContract.CommonDataKinds.Email._ID,
            ContactsContract.CommonDataKinds.Email.CONTACT_ID,
            ContactsContract.CommonDataKinds.Email.DATA,
            ContactsContract.CommonDataKinds.Email.TYPE,
            ContactsContract.CommonDataKinds.Email.LABEL
        };

        String selection = ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?";
        Cursor cursor2 = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                projection,
                selection,
                new String[]{contactId},
                null);

        try {
        if (cursor2 != null && cursor2.moveToFirst()) {
            do {
                Contact.Email email = new Contact.Email();
                String dataKey = ContactsContract.CommonDataKinds.Email.DATA;
                String dataValue = cursor2.getString(cursor2.getColumnIndexOrThrow(dataKey));
                email.setValue(dataValue);
                String labelKey = ContactsContract.CommonDataKinds.Email.LABEL;
                String label = cursor2.getString(cursor2.getColumnIndexOrThrow(labelKey));
                String typeKey = ContactsContract.CommonDataKinds.Email.TYPE;
                int typeValue = cursor2.getInt(cursor2.getColumnIndexOrThrow(typeKey));
                Resources res = this.context.getResources();
                // getTypeLabel returns the stored label for a custom type and the localized type
                // name, such as Home or Work, otherwise.
                CharSequence typeLabel = ContactsContract.CommonDataKinds.Email.getTypeLabel(res, typeValue, label);
                email.setLabel(typeLabel.toString());
                this.contact.addEmail(email);
            } while (cursor2.moveToNext());
        }
        } finally {
            // Closed in finally so a failing column lookup still releases the cursor.
            if (cursor2 != null) cursor2.close();
        }
    }

    /**
     * Reads the structured-name row from the Data table, filtered by MIMETYPE so that other data
     * kinds for the same contact are excluded.
     */
    private void readName(ContentResolver resolver, String id) {
        String contactId = ContactsContract.Data.CONTACT_ID;
        String[] projection = new String[]{
            ContactsContract.Data._ID,
            contactId,
            ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
            ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME
        };

        String mimetype = ContactsContract.Data.MIMETYPE;
        String selection = mimetype + " = ? AND " + contactId + " = ?";
        String[] selectionArgs = new String[]{
            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
            id
        };

        Cursor nameCursor = resolver.query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, null);
        try {
        // Only the first matching row is used; a given or family name the provider leaves null is
        // stored as null.
        if (nameCursor != null && nameCursor.moveToFirst()) {
            String firstKey = ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME;
            String first = nameCursor.getString(nameCursor.getColumnIndexOrThrow(firstKey));
            this.contact.setFirstName(first);

            String lastKey = ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME;
            String last = nameCursor.getString(nameCursor.getColumnIndexOrThrow(lastKey));
            this.contact.setLastName(last);
        }
        } finally {
            if (nameCursor != null) nameCursor.close();
        }
    }

    /**
     * Same pattern as readEmails for phone rows: one Contact.PhoneNumber per row, labelled through
     * Phone.getTypeLabel.
     */
    private void readPhoneNumbers(ContentResolver resolver, String contactId) {
        String[] projection = new String[]{
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.LABEL
        };

        String selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?";
        Cursor cursor3 = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                        projection,
                                        selection,
                                        new String[]{contactId},
                                        null);

        try {
        if (cursor3 != null && cursor3.moveToFirst()) {
            do {
                Contact.PhoneNumber phoneNumber = new Contact.PhoneNumber();
                String numberKey = ContactsContract.CommonDataKinds.Phone.NUMBER;
                String number = cursor3.getString(cursor3.getColumnIndexOrThrow(numberKey));
                phoneNumber.setNumber(number);
                String labelKey = ContactsContract.CommonDataKinds.Phone.LABEL;
                String label = cursor3.getString(cursor3.getColumnIndexOrThrow(labelKey));
                String typeKey = ContactsContract.CommonDataKinds.Phone.TYPE;
                int typeValue = cursor3.getInt(cursor3.getColumnIndexOrThrow(typeKey));
                Resources res = this.context.getResources();
                CharSequence typeLabel = ContactsContract.CommonDataKinds.Phone.getTypeLabel(res, typeValue, label);
                phoneNumber.setLabel(typeLabel.toString());
                this.contact.addPhoneNumber(phoneNumber);
            } while (cursor3.moveToNext());
        }
        } finally {
            if (cursor3 != null) cursor3.close();
        }
    }

    /**
     * A new Contact is made on every call, so one pick's data never mixes with an earlier one.
     */
    public void requestContact(GetContactCallbackInterface callback) {
        this.callback = callback;
        contact = new Contact();
        boolean hasPermission = ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission){
            // Without READ_CONTACTS the picker is not launched, and this request never reaches the
            // callback.
            requestContactsPermission();
        } else {
            // PickContact takes no input, hence null; the chosen URI arrives in
            // handleContactPicked.
            this.launcher.launch(null);
        }
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        // Registered under the key SELECT_CONTACT and tied to the owner's lifecycle; the registry
        // delivers the picked URI to handleContactPicked.
        this.launcher = registry.register(
                "SELECT_CONTACT",
                owner,
                new ActivityResultContracts.PickContact(),
                (contactUri) -> this.handleContactPicked(contactUri)
        );
    }

    /**
     * Receives the filled Contact once reading has succeeded.
     */
    public interface GetContactCallbackInterface {
        void onContactRetrieved(Contact contact);
    }
}
