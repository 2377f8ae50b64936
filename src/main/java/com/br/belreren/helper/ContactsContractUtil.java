/*
 * Works with the Android contacts provider for one phone number. It can check whether the number
 * exists, add it as a mobile entry to a raw contact, open the system screen to create a contact,
 * or open the phone picker. Each number is first stripped by Util.limpaMascara and prefixed with
 * "+55", so stored numbers and lookups share one format. The two intent methods start activities
 * for result from a Fragment, using request codes from Util, so the outcome arrives in that
 * fragment's onActivityResult.
 */
package com.br.belreren.helper;

import android.app.Fragment;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.widget.Toast;

import com.br.belreren.Util;
import com.br.belreren.data.whatsappContact.WhatsappContact;
import com.br.belreren.main_app.R;

import java.util.ArrayList;

public class ContactsContractUtil {

    /**
     * Runs a LIKE '%+55…%' substring query on phone rows and returns true if at least one row
     * matches. A number stored without the +55 prefix, or with separators between its digits, does
     * not contain this string and so does not match.
     */
    public static boolean checkPhoneContactExists(String number, Context context){
        number = "+55"+ Util.limpaMascara(number);

        boolean result = false;
        Cursor cursor = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.NUMBER + " like ?",
                new String[] {"%"+number+"%"},
                null);

        // The query may return a null cursor, which counts as not found. The finally block closes
        // the cursor even if moveToFirst throws.
        try {
            result = cursor != null && cursor.moveToFirst();
        } finally {
           if (cursor != null) {
               cursor.close();
           }
        }
        return result;
    }

    /**
     * Adds rather than replaces: it inserts a new mobile Phone data row for the raw contact and
     * leaves existing rows in place. It returns true once applyBatch succeeds. On any exception it
     * prints the stack trace, shows a toast and returns false.
     */
    public static boolean updateContact(WhatsappContact contact, int contactId, Context context){
        String number = "+55"+ Util.limpaMascara(contact.getNumber());

        ArrayList<ContentProviderOperation> contactOperations = new ArrayList<>();
        contactOperations.add(
                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValue(ContactsContract.Data.RAW_CONTACT_ID, contactId)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                        .build());

        boolean result = false;
        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, contactOperations);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.failed_to_create_phone_contact, Toast.LENGTH_SHORT).show();
        }

        return result;

    }

    public static void createContactIntent(Fragment fragment, WhatsappContact contact){
        int phoneTypeWhatsApp = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
        String number = "+55"+ Util.limpaMascara(contact.getNumber());

        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        // The display name is "<company> <name>", joined by one space.
        intent.putExtra(ContactsContract.Intents.Insert.NAME, contact.getCompanyName()+" "+contact.getName());
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, phoneTypeWhatsApp);

        // Asks the contacts app to return to this app right after the contact is saved.
        intent.putExtra("finishActivityOnSaveCompleted", true);

        fragment.startActivityForResult(intent, Util.REQUEST_CODE_SAVE_NEW_CONTACT);

    }

    public static void showSelectContactDialog(Fragment fragment){

        // Setting the Phone content type limits the picker to phone entries, so the returned URI
        // points at a phone data row.
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        fragment.startActivityForResult(intent, Util.REQUEST_CODE_PICK_CONTACT);
    }

}
