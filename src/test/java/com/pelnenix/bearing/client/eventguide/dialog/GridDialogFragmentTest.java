/*
 * Shows the grid dialog from a plain AppCompatActivity with a title, two labels, two icons and a
 * column count passed as arguments. It then checks the built grid and that tapping an item calls
 * the delegate with its index and dismisses the dialog.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.pelnenix.bearing.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GridDialogFragmentTest {

    @Test
    public void showsTitledGridOfIconsAndTexts() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The argument keys below are the ones the fragment reads its title, labels, icons and
        // column count from.
        Bundle args = new Bundle();
        args.putString("dialogTitle", "Share to");
        args.putStringArray("textsArray", new String[]{"Mail", "Chat"});
        args.putIntArray("iconsResourceArray", new int[]{android.R.drawable.ic_dialog_email, android.R.drawable.ic_dialog_info});
        args.putInt("numOfColumns", 2);
        GridDialogFragment fragment = new GridDialogFragment();
        fragment.setArguments(args);
        // A one-element array lets the lambda record the tapped index; -1 means the delegate was
        // never called.
        final int[] tapped = {-1};
        fragment.setDialogOnClickDelegate(index -> tapped[0] = index);
        fragment.show(activity.getSupportFragmentManager(), "grid");
        ShadowLooper.idleMainLooper();

        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        assertEquals("Share to", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        // The grid is found by climbing two parents from the first item label in the window.
        GridView grid = (GridView) dialog.findViewById(android.R.id.content).getRootView().findViewById(R.id.grid_element_text).getParent().getParent();
        assertEquals(2, grid.getNumColumns());
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Chat", ((TextView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.grid_element_text)).getText().toString());
        grid.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(1, tapped[0]);
        // A null dialog after the tap shows the fragment dismissed itself.
        assertEquals(null, fragment.getDialog());
    }
}
