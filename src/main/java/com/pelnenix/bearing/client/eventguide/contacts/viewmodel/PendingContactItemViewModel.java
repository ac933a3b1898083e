/*
 * Backs one pending contact row: it holds the contact's oid, opens that contact's detail screen
 * from a URL built for the oid, and accepts or ignores the contact request off the main thread.
 * Each action reads contactOid when it is called, so setContactOid must run first, and a null or
 * empty oid makes viewContactDetail do nothing.
 */
package com.pelnenix.bearing.client.eventguide.contacts.viewmodel;

import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import com.pelnenix.bearing.client.contactsharing.ContactSharingHandler;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

public class PendingContactItemViewModel{

    private String contactOid;
    private ContactSharingHandler handler = new ContactSharingHandler();

    public void setContactOid(String oid) {
        this.contactOid = oid;
    }

    public void viewContactDetail(View view){
        if(!TextUtils.isEmpty(contactOid)) {
            String contactDetailUrl = handler.getNxUrlForContact(contactOid);
            IntentBuilder intentBuilder = new IntentBuilder();
            Intent intent = intentBuilder.buildBaseActivityIntentFromNxUrl(view.getContext(), contactDetailUrl);
            view.getContext().startActivity(intent);
        }
    }

    /**
     * The oid goes in as the task parameter, so the lookup uses the value current at call time. A
     * contact that cannot be found by that oid is skipped without error. THREAD_POOL_EXECUTOR lets
     * this run alongside other tasks instead of waiting on the serial executor.
     */
    public void acceptContact(){
        (new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... params) {
                Contact contact = Contact.findFirstByOid(Contact.class, params[0]);
                if(contact == null){
                    return null;
                }
                handler.acceptContactRequest(contact);
                return null;
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, contactOid);
    }

    /**
     * Same lookup-then-act path as acceptContact, ending in ignoreContactRequest instead.
     */
    public void ignoreContact(){
        (new AsyncTask<String, Void, Void>() {

            @Override
            protected Void doInBackground(String... params) {
                Contact contact = Contact.findFirstByOid(Contact.class, params[0]);
                if(contact == null){
                    return null;
                }
                handler.ignoreContactRequest(contact);
                return null;
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, contactOid);
    }
}
