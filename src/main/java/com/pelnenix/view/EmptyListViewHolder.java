/*
 * Looks up the four views of an empty-list layout once and exposes them as public fields, with
 * setters that pass text, an image resource or a click listener straight to them.
 */
package com.pelnenix.view;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.R;

/** The empty state of a list (layout view_empty_list): an icon, a title, a description and an action button. */
public class EmptyListViewHolder {

    public final ImageView icon;
    public final TextView title;
    public final TextView description;
    public final Button actionButton;

    /**
     * A container missing one of the ids leaves that field null, and its setter then throws
     * NullPointerException.
     */
    public EmptyListViewHolder(View container) {
        icon = container.findViewById(R.id.empty_list_icon);
        title = container.findViewById(R.id.empty_list_title);
        description = container.findViewById(R.id.empty_list_description);
        actionButton = container.findViewById(R.id.empty_list_action);
    }

    public void setIconDrawableRes(int drawableRes) {
        icon.setImageResource(drawableRes);
    }

    public void setTitleText(String text) {
        title.setText(text);
    }

    public void setDescriptionText(String text) {
        description.setText(text);
    }

    public void setActionButtonText(String text) {
        actionButton.setText(text);
    }

    public void setActionButtonOnClickListener(View.OnClickListener listener) {
        actionButton.setOnClickListener(listener);
    }
}
