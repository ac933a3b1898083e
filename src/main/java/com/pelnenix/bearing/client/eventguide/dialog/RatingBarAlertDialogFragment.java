/*
 * Extends the base alert dialog with a rating bar that shows the rating from the arguments and
 * offers a custom long-click action to accessibility services.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.pelnenix.bearing.R;
import com.pelnenix.view.StyledRatingBar;

public class RatingBarAlertDialogFragment extends AlertDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The rating bar is looked up in rootView only after super.onCreateDialog has run; without
        // arguments the bar is left untouched.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (this.getArguments() != null) {
            StyledRatingBar ratingBar = rootView.findViewById(R.id.view_session_detail_main_ratingbar_dialog);
            if (ratingBar != null) {
                // Bundle.getInt returns 0 for a missing "rating" key, so the bar then shows no
                // rating.
                ratingBar.setRating(this.getArguments().getInt("rating"));
                ViewCompat.setAccessibilityDelegate(ratingBar, new AccessibilityDelegateCompat() {
                    @Override
                    public void onInitializeAccessibilityNodeInfo(View v, AccessibilityNodeInfoCompat info) {
                        super.onInitializeAccessibilityNodeInfo(v, info);

                        // Add a custom long click action and set its description.
                        info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(AccessibilityNodeInfoCompat.ACTION_LONG_CLICK, v.getResources().getString(R.string.session_detail_rating_dialog_text)));
                    }
                });
            }
        }
        return dialog;
    }
}
