/*
 * Offers the actions listed in the dialogItems argument for the scanned text in scanResult, and
 * finishes the host activity after any choice. Each choice is matched by its label text: add a
 * MECARD as a contact, follow a web or app link, or go back to the QR scanner with the active
 * event. addAsContact saves the parsed contact unless one with the same email already exists, then
 * opens the event guide with the contact's link to show next.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.contactsharing.ContactSharingHandler;
import com.pelnenix.bearing.client.eventguide.controller.QRScanController;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.navigation.access.NullIntentException;
import com.pelnenix.util.CCLogger;

public class PostScanDialogFragment extends DialogFragment {
    private static final String TAG = PostScanDialogFragment.class.getSimpleName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String scanResult = this.getArguments().getString("scanResult");
        final String[] items = ((String[]) this.getArguments().get("dialogItems"));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (items != null) {
                    String item = items[which];
                    // Labels must equal these exact strings; any other label does nothing except
                    // finish the activity.
                    switch (item) {
                        case "Add as Contact":
                            addAsContact(scanResult, getActivity());
                            break;

                        case "Follow Link":
                            if (!TextUtils.isEmpty(scanResult)) {
                                IntentBuilder intentBuilder = new IntentBuilder();
                                // Only http and https results go through buildIntentFromUrl, and
                                // its NullIntentException is dropped so nothing starts; any other
                                // non-empty text goes to buildBaseActivityIntentFromNxUrl.
                                if (URLUtil.isHttpUrl(scanResult) || URLUtil.isHttpsUrl(scanResult)) {
                                    try {
                                        startActivity(intentBuilder.buildIntentFromUrl(getActivity(), scanResult));
                                    } catch (NullIntentException ignored) {

                                    }
                                } else {
                                    startActivity(intentBuilder.buildBaseActivityIntentFromNxUrl(getActivity(), scanResult));
                                }
                                showToast("Details: '" + scanResult + "'");
                            }
                            break;

                        case "Cancel":
                            Bundle args = new Bundle();
                            args.putParcelable("com.pelnenix.activeEvent", ActiveEventHelper.getActiveEvent(getActivity()));

                            Intent intent = new Intent(getActivity(), QRScanController.class);
                            intent.putExtras(args);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            break;
                    }
                }
                // Runs for every choice, including Cancel, after any activity that choice started.
                getActivity().finish();
            }
        });
        return builder.create();
    }

    /**
     * Only results starting with MECARD are parsed; any other text ends with a details toast. A
     * MECARD that parses to null returns without a toast, and one whose contact yields no link
     * also ends with the details toast.
     */
    private void addAsContact(String result, final Context context) {
        if (result.startsWith("MECARD")) {
            Contact contact = Contact.fromMecard(result);

            if (contact == null) {
                return;
            }

            Contact savedContact = null;
            // Holds a SQL where clause; it stays empty without an email, and the
            // lookup is then skipped.
            String whereClause = "";

            String mecardEmail = contact.getDisplayEmail();
            if (mecardEmail != null) {
                // sqlEscapeString quotes the email so it sits in the clause as a literal.
                whereClause = " display_email = " + DatabaseUtils.sqlEscapeString(mecardEmail);
            }

            if (!TextUtils.isEmpty(whereClause)) {
                try {
                    savedContact = Contact.findFirstByCriteria(Contact.class, whereClause);
                } catch (SQLException exception) {
                    CCLogger.error(TAG, "there was an error while trying to query for contacts. This might be due to a malformed SQL query.");
                }
            }

            String contactName = contact.fullNameWithSuffix();
            // A match on email counts as already known: the scanned data is not saved, and the
            // stored contact's oid is used for the link below.
            if (savedContact == null) {
                try {
                    contact.save();
                    showToast(getResources().getString(R.string.contacts_my_contacts_added, contactName));
                } catch (Exception exception) {
                    CCLogger.error(TAG, "onActivityResult", "An error occured while saving contact information.", exception);
                }
            } else {
                contact = savedContact;
                showToast(getResources().getString(R.string.contacts_my_contacts_exists, contactName));
            }
            ContactSharingHandler sharingHandler = new ContactSharingHandler();
            String contactNxURL = sharingHandler.getNxUrlForContact(contact.getOid());
            // The return intent is started even when the link is empty, and only in that case does
            // the code fall through to the details toast.
            boolean success = !TextUtils.isEmpty(contactNxURL);
            IntentBuilder intentBuilder = new IntentBuilder();
            Intent intent = intentBuilder.buildEventGuideReturnIntent(getContext());
            intent.putExtra("nx_url_to_open_next", contactNxURL);
            startActivity(intent);
            if (success) {
                return;
            }
        }
        showToast("Details: '" + result + "'");
    }

    /**
     * Empty or null text shows nothing; otherwise a long toast is placed at the top, offset 20
     * pixels down.
     */
    public void showToast(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        Toast toast = Toast.makeText(getActivity(), text, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP, 0, 20);
        toast.show();
    }
}
