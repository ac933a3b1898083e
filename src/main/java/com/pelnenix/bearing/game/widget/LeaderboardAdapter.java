/*
 * Binds a leaderboard to a RecyclerView: one two-line row per top player, then one extra row for
 * the user when a Me is given. Positions past the end of the players list map to that Me, which
 * shows its rank and score like any other player.
 */
package com.pelnenix.bearing.game.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.game.model.LeaderboardPlayer;
import com.pelnenix.bearing.game.model.Me;

import java.text.NumberFormat;
import java.util.List;

/** The leaderboard's rows: the top players, then the user's own row. */
public class LeaderboardAdapter extends RecyclerView.Adapter<LeaderboardAdapter.Row> {

    private final List<LeaderboardPlayer> players;
    private final Me me;

    public LeaderboardAdapter(List<LeaderboardPlayer> players, Me me) {
        this.players = players;
        this.me = me;
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Row(LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        // The only position past the players list is the last one, and it exists only when me is
        // set.
        LeaderboardPlayer player = position < players.size() ? players.get(position) : me;
        Context context = row.itemView.getContext();
        // Compared by identity, so only the Me object itself gets the own-row label, even when a
        // player in the list has the same name.
        String name = player == me ? context.getString(R.string.game_leaderboard_me, player.getName()) : player.getName();
        // A rank of zero or less is shown as "-".
        row.title.setText(context.getString(R.string.game_leaderboard_row, player.getRank() > 0 ? String.valueOf(player.getRank()) : "-", name));
        // The score is grouped with the separators of the device's default locale.
        row.detail.setText(context.getString(R.string.description_accessibility_points, NumberFormat.getInstance().format(player.getScore())));
    }

    @Override
    public int getItemCount() {
        // No extra row when me is null.
        return players.size() + (me == null ? 0 : 1);
    }

    static class Row extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView detail;

        Row(View view) {
            super(view);
            title = view.findViewById(android.R.id.text1);
            detail = view.findViewById(android.R.id.text2);
        }
    }
}
