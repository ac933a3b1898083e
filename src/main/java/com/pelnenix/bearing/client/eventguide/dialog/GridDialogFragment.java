/*
 * Shows a dialog with a grid of icon-and-text cells whose title, labels, icon resource ids and
 * column count come from the fragment arguments. A click reports the cell's position to the
 * delegate set through setDialogOnClickDelegate and then closes the dialog.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pelnenix.bearing.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GridDialogFragment extends DialogFragment {
    /**
     * Held in a plain field rather than in the arguments, so it must be set on each instance that
     * should handle clicks.
     */
    private GridDialogOnItemClickListenerDelegate gridItemClickDelegate;

    /**
     * Argument keys; whoever builds this fragment must put its values under these names.
     */
    private static String DIALOG_TITLE = "dialogTitle";
    private static String TEXTS_ARRAY = "textsArray";
    private static String ICONS_RESOURCE_ARRAY = "iconsResourceArray";
    private static String NUM_OF_COLUMNS = "numOfColumns";

    public GridDialogOnItemClickListenerDelegate getDialogOnClickDelegate() {
        return gridItemClickDelegate;
    }

    public void setDialogOnClickDelegate(GridDialogOnItemClickListenerDelegate delegate) {
        gridItemClickDelegate = delegate;
    }

    public interface GridDialogOnItemClickListenerDelegate {
        void onItemClick(int index);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String dialogTitle = getArguments().getString(DIALOG_TITLE);
        String[] textsArray = getArguments().getStringArray(TEXTS_ARRAY);
        int[] iconsResourceArray = getArguments().getIntArray(ICONS_RESOURCE_ARRAY);
        int numOfColumns = getArguments().getInt(NUM_OF_COLUMNS);

        builder.setTitle(dialogTitle);
        GridView gridView = (GridView) getActivity().getLayoutInflater().inflate(R.layout.grid_dialog_fragment, null);

        List<Map<String, String>> iconsList = new ArrayList<>();
        HashMap<String, String> item;

        // textsArray sets the cell count, so iconsResourceArray needs at least as many entries;
        // for example, three texts read icons at indices 0 to 2.
        for (int i = 0; i < textsArray.length; i++) {
            item = new HashMap<>();
            // SimpleAdapter binds a String to an ImageView by parsing it as a resource id, which
            // is why the int id is stored as text.
            item.put("icon", Integer.toString(iconsResourceArray[i]));
            item.put("text", textsArray[i]);
            iconsList.add(item);
        }

        String[] from = new String[]{"icon", "text"};
        int[] to = new int[]{R.id.grid_element_image, R.id.grid_element_text};

        gridView.setNumColumns(numOfColumns);
        gridView.setAdapter(new SimpleAdapter(getActivity(), iconsList, R.layout.grid_dialog_base_item, from, to));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Without a delegate the click is ignored and the dialog stays open.
                if (getDialogOnClickDelegate() != null) {
                    getDialogOnClickDelegate().onItemClick(position);
                    dismiss();
                }
            }
        });

        builder.setView(gridView);
        return builder.create();

    }
}
