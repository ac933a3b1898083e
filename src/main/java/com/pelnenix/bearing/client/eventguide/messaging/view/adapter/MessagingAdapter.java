package com.pelnenix.bearing.client.eventguide.messaging.view.adapter;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.messaging.model.Message;
import com.pelnenix.bearing.client.eventguide.messaging.model.MessagingModel;
import com.pelnenix.bearing.client.model.User;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The rows of a conversation: who wrote each message (the attendee's name from userInfo, keyed by
 * messaging id; the user's own messages on the right), its text and time. The rows are the model's
 * messages as of the last notifyDataSetChanged.
 */
public class MessagingAdapter extends BaseAdapter {

    private final Context context;
    private final Map<String, Bundle> userInfo;
    private MessagingModel model;
    private List<Message> rows = Collections.emptyList();

    public MessagingAdapter(Context context, Map<String, Bundle> userInfo) {
        this.context = context;
        this.userInfo = userInfo;
    }

    public void setModel(MessagingModel model) {
        this.model = model;
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        rows = model == null ? Collections.<Message>emptyList() : model.getMessages();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Message getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.view_message_row, parent, false);
        Message message = getItem(position);
        boolean mine = message.getSenderOid() != null && message.getSenderOid().equals(User.getInstance().getOid());
        Bundle sender = userInfo.get(message.getSenderOid());
        ((LinearLayout) row).setGravity(mine ? Gravity.END : Gravity.START);
        ((TextView) row.findViewById(R.id.message_sender)).setText(mine ? context.getString(R.string.messaging_me)
                : sender != null ? sender.getString("attendee_full_name") : message.getSenderOid());
        ((TextView) row.findViewById(R.id.message_text)).setText(message.getText());
        ((TextView) row.findViewById(R.id.message_time)).setText(DateUtils.getRelativeTimeSpanString(message.getSendDate()));
        return row;
    }
}
