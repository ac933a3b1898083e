/*
 * Builds an alert dialog entirely from its argument Bundle and routes user choices to Parcelable
 * request handlers. Builder.build writes the title, message, button texts, list items, up to three
 * handlers and the main request under fixed keys. onCreateDialog reads the same keys back and adds
 * only the parts that are present. Button clicks, list taps and cancellation each reload the main
 * request from the arguments, so this state lives in the Bundle rather than in fields.
 */
package com.pelnenix.bearing.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.request.Request;
import com.pelnenix.bearing.client.util.requesthandler.RequestHandler;

/**
 * Alert dialog built from its arguments; its buttons and list items
 * pass the main request to the configured request handlers.
 */
public class DefaultAlertDialogFragment extends DialogFragment {
    public static final String TAG = DefaultAlertDialogFragment.class.getSimpleName();

    /**
     * Created lazily and shared by both buttons; onClick tells them apart by the which value.
     */
    private DialogInterface.OnClickListener buttonsListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Expects the arguments written by Builder.build; the keys below must match the ones it
        // uses.
        Bundle arguments = getArguments();
        String title = arguments.getString("title");
        String message = arguments.getString("message");
        String positiveButtonText = arguments.getString("positiveButtonText");
        String negativeButtonText = arguments.getString("negativeButtonText");
        String[] listItems = arguments.getStringArray("listItems");

        // TextUtils.isEmpty treats null and empty alike, so each unset part is left off the
        // dialog.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }

        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }

        // A button appears only when it has text; a handler set without text is never reachable.
        if (!TextUtils.isEmpty(positiveButtonText)) {
            builder.setPositiveButton(positiveButtonText, getDialogButtonOnClickListener());
        }

        if (!TextUtils.isEmpty(negativeButtonText)) {
            builder.setNegativeButton(negativeButtonText, getDialogButtonOnClickListener());
        }

        // Items show whenever the array is non-null, even with no list handler; taps then do
        // nothing.
        if (listItems != null) {
            builder.setItems(listItems, getListOnClickListener());
        }

        return builder.create();
    }

    private DialogInterface.OnClickListener getDialogButtonOnClickListener() {
        if (this.buttonsListener == null) {
            this.buttonsListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int whichButton) {
                    // Stays empty for any which value other than positive or negative, so such a
                    // click is ignored.
                    String actionRequestKey = "";

                    switch (whichButton) {
                        case AlertDialog.BUTTON_POSITIVE:
                            actionRequestKey = "positiveActionRequest";
                            break;
                        case AlertDialog.BUTTON_NEGATIVE:
                            actionRequestKey = "negativeActionRequest";
                            break;
                        default:
                            break;
                    }

                    // Read from the arguments on each click instead of cached, so a restored
                    // fragment uses its restored request.
                    Request mainRequest = getArguments().getParcelable("mainRequest");

                    if (!TextUtils.isEmpty(actionRequestKey)) {
                        Parcelable actionRequest = getArguments().getParcelable(actionRequestKey);

                        // A null or non-handler entry ends the click with no effect. The handler
                        // runs even when mainRequest is null; SessionRuleCheckRequestHandler, for
                        // one, only logs that case.
                        if (actionRequest instanceof RequestHandler) {
                            if (mainRequest != null) {
                                // Records BUTTON_POSITIVE (-1) or BUTTON_NEGATIVE (-2), so the
                                // handler can tell which button led here.
                                mainRequest.setDialogResponse(whichButton);
                            }
                            ((RequestHandler) actionRequest).executeRequest(mainRequest);
                        }
                    }

                }
            };
        }
        return this.buttonsListener;
    }

    private DialogInterface.OnClickListener getListOnClickListener() {
        // A new listener per call, unlike the button listener; onCreateDialog requests one only
        // when items exist.
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                Parcelable actionRequest = getArguments().getParcelable("listActionRequest");
                Request mainRequest = getArguments().getParcelable("mainRequest");

                // Unlike the buttons, a list tap needs both a handler and a main request; the
                // response is the tapped item's index, starting at 0.
                if (actionRequest instanceof RequestHandler && mainRequest != null) {
                    mainRequest.setDialogResponse(which);
                    ((RequestHandler) actionRequest).executeRequest(mainRequest);
                }
            }
        };
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs for back presses and outside taps, not for button clicks, which dismiss rather than
        // cancel.
        super.onCancel(dialog);

        Request mainRequest = getArguments().getParcelable("mainRequest");
        if (mainRequest != null) {
            mainRequest.onRequestCancelled();

        }
    }

    /**
     * Collects values in fields and writes them all in build; unset fields go in as null and
     * onCreateDialog skips them.
     */
    public static class Builder {
        public static final String TAG = DefaultAlertDialogFragment.class.getSimpleName();

        String title;
        String message;
        String positiveButtonText;
        String negativeButtonText;
        String[] listItems;
        RequestHandler positiveRequest;
        RequestHandler negativeRequest;
        RequestHandler listRequest;
        Request request;

        /**
         * Resource-id setters resolve the string immediately through ApplicationDelegate's context
         * and store only the text.
         */
        public Builder setTitle(int titleRes) {
            this.title = this.getStringFromRes(titleRes);
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(int messageRes) {
            this.message = this.getStringFromRes(messageRes);
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButtonText(int titleRes) {
            this.positiveButtonText = this.getStringFromRes(titleRes);
            return this;
        }

        public Builder setNegativeButtonText(int titleRes) {
            this.negativeButtonText = this.getStringFromRes(titleRes);
            return this;
        }

        private String getStringFromRes(int resource) {
            return ApplicationDelegate.getContext().getString(resource);
        }

        public Builder setPositiveRequestHandler(RequestHandler requestHandler) {
            this.positiveRequest = requestHandler;
            return this;
        }

        public Builder setNegativeRequestHandler(RequestHandler requestHandler) {
            this.negativeRequest = requestHandler;
            return this;
        }

        /**
         * Items and their handler are set together; the handler gets the tapped index through
         * setDialogResponse.
         */
        public Builder setItems(String[] items, RequestHandler requestHandler) {
            this.listItems = items;
            this.listRequest = requestHandler;
            return this;
        }

        public Builder setMainRequest(Request request) {
            this.request = request;
            return this;
        }

        /**
         * Handlers and the request go in as Parcelables, so they are rebuilt through their own
         * CREATORs when the arguments are restored.
         */
        public DefaultAlertDialogFragment build() {
            DefaultAlertDialogFragment defaultAlertDialogFragment = new DefaultAlertDialogFragment();

            Bundle bundle = new Bundle();
            bundle.putString("title", this.title);
            bundle.putString("message", this.message);
            bundle.putStringArray("listItems", this.listItems);
            bundle.putString("positiveButtonText", this.positiveButtonText);
            bundle.putString("negativeButtonText", this.negativeButtonText);
            bundle.putParcelable("positiveActionRequest", this.positiveRequest);
            bundle.putParcelable("negativeActionRequest", this.negativeRequest);
            bundle.putParcelable("listActionRequest", this.listRequest);
            bundle.putParcelable("mainRequest", this.request);

            defaultAlertDialogFragment.setArguments(bundle);

            return defaultAlertDialogFragment;
        }

    }
}
