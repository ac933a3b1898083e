/*
 * Shows a list of inbox items as rows of title, last message text and unread count. swapData
 * replaces the whole list and redraws every row, and onBindViewHolder fills a recycled row from
 * the item at its position. Tapping a row hands that item's receivers and channel to the view
 * model's openSendMessageFragment.
 */
package com.pelnenix.bearing.client.eventguide.messaging.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.messaging.model.MyMessagesDataModel.InboxItem;
import com.pelnenix.bearing.client.eventguide.messaging.viewmodel.MyMessagesViewModel;

import java.util.ArrayList;
import java.util.List;

/** The inbox rows: one per conversation with its last message; a tap opens the conversation. */
public class MyMessagesRecyclerAdapter extends RecyclerView.Adapter<MyMessagesRecyclerAdapter.Row> {

    /**
     * Looks up its three text views once, when the row is created, so binding does not search the
     * layout again.
     */
    static class Row extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView lastMessage;
        final TextView unread;

        Row(View view) {
            super(view);
            title = view.findViewById(R.id.inbox_item_title);
            lastMessage = view.findViewById(R.id.inbox_item_last_message);
            unread = view.findViewById(R.id.inbox_item_unread);
        }
    }

    private final MyMessagesViewModel viewModel;
    private List<InboxItem> items = new ArrayList<>();

    public MyMessagesRecyclerAdapter(MyMessagesViewModel viewModel) {
        this.viewModel = viewModel;
    }

    public void swapData(List<InboxItem> items) {
        // A null list becomes an empty one, so getItemCount and binding never meet null.
        this.items = items == null ? new ArrayList<InboxItem>() : items;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Row onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Row(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_inbox_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Row row, int position) {
        final InboxItem item = items.get(position);
        row.title.setText(item.title);
        row.lastMessage.setText(item.lastMessage.getText());
        row.unread.setText(String.valueOf(item.unreadCount));
        // The count is always set but shown only above zero; a count of 0 hides the badge, which
        // then takes no space.
        row.unread.setVisibility(item.unreadCount > 0 ? View.VISIBLE : View.GONE);
        // Set again on every bind, so a recycled row opens the conversation of the item it now
        // shows, not the one it held before.
        row.itemView.setOnClickListener(view -> viewModel.openSendMessageFragment(item.receivers, item.channel));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
