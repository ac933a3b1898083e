/*
 * Asks the user to confirm deleting one note item, which is passed in through the fragment's
 * argument bundle so the framework restores it when the dialog is re-created. Pressing delete
 * calls CompassItemKt.deleteWork on that item and then tells the listener, if one is set. The
 * listener is a plain field, so it is not kept across re-creation and must be set again.
 */
package com.pelnenix.bearing.client.eventguide.mynotes.view.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.CompassItemKt;

public class MyNoteDeletionConfirmDialog extends DialogFragment {

	public static final String TAG = MyNoteDeletionConfirmDialog.class.getSimpleName();

	private OnDeletedListener onDeletedListener;

	public static MyNoteDeletionConfirmDialog newInstance(CompassItem item) {
		MyNoteDeletionConfirmDialog instance = new MyNoteDeletionConfirmDialog();

		Bundle arguments = new Bundle();
		// This key must match the one read back in onCreateDialog.
		arguments.putParcelable("myNoteCompassItem", item);
		instance.setArguments(arguments);

		return instance;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle arguments = getArguments();
		CompassItem item = arguments.getParcelable("myNoteCompassItem");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setPositiveButton(R.string.universal_delete, getOnClickListener(item));
		// With a null listener, cancel only dismisses the dialog.
		builder.setNegativeButton(R.string.universal_cancel, null);
		builder.setTitle(R.string.my_notes_delete_modal_header);
		builder.setMessage(R.string.my_notes_delete_modal_body);

		return builder.create();
	}

	public void setOnDeletedListener(OnDeletedListener listener){
		this.onDeletedListener = listener;
	}

	private DialogInterface.OnClickListener getOnClickListener(final CompassItem item) {
		return (dialog, which) -> {
			CompassItemKt.deleteWork(item);

			// The field is read once so the null check and the call use the same reference.
			OnDeletedListener listener = onDeletedListener;
			if (listener != null) {
				listener.onMyNoteDeleted();
			}
		};
	}

	interface OnDeletedListener {

		void onMyNoteDeleted();
	}
}
