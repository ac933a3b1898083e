package com.pelnenix.bearing.client.contactsharing;

import android.net.Uri;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;

import org.json.JSONObject;

/** Contact requests: where a contact is shown, and answering a request (on a worker thread). */
public class ContactSharingHandler {

    private static final String TAG = ContactSharingHandler.class.getSimpleName();

    /** The nx URL of the stored contact's detail; empty when there is no such contact. */
    public String getNxUrlForContact(String contactOid) {
        Contact contact = SyncObject.findFirstByOid(Contact.class, contactOid);
        if (contact == null) {
            return "";
        }
        return NavigatorUrl.detailUrl(contact.getTableName(), contactOid, contact.fullNameWithSuffix());
    }

    public void acceptContactRequest(Contact contact) {
        answer(contact, "accept");
    }

    public void ignoreContactRequest(Contact contact) {
        answer(contact, "ignore");
    }

    /** Sends the answer and stores (and announces) the state the hub gives back; a refused answer changes nothing. */
    private void answer(Contact contact, String answer) {
        CompassUriBuilder uri = new CompassUriBuilder();
        uri.appendEncodedPath("v3/contacts/" + Uri.encode(contact.getOid()) + "/" + answer);
        CompassHttpResult result = CompassHttpClient.getInstance().synchronousPut(uri.toString(), new JSONObject());
        if (result.getJSONObject() == null) {
            CCLogger.warn(TAG, answer, "contact " + contact.getOid() + " not answered");
            return;
        }
        JSONObject sent = result.getJSONObject().optJSONObject("contact");
        if (sent != null) {
            contact.setState(sent.optString("state"));
            contact.save();
            ApplicationDelegate.getContext().getContentResolver().notifyChange(
                    EventContentProvider.buildEntityUri(StorageManager.getEventDatabaseOid(), "contacts").build(), null);
        }
    }
}
