package com.pelnenix.bearing.game.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.pelnenix.bearing.game.content.GameContentProvider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/** Something the user did that the game counts; kept in game.db's player_actions until the game server has it. */
public final class PlayerAction {

    /** The triggers of the game's rule actions. */
    public enum TriggerName {
        SEND_MESSAGE, VIEW_ACTIVITY_FEED;

        /** The trigger's name in rule_actions and on the game server. */
        public String getName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private PlayerAction() {
    }

    /** Stores the action, stamped now, for the event's player; false when there is no player who plays. */
    public static boolean store(ContentResolver cr, String eventOid, TriggerName trigger) {
        Player player = Player.loadCurrentPlayer(cr, eventOid);
        if (player == null || player.isOptedOut() || player.getUUID() == null) {
            return false;
        }
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        ContentValues row = new ContentValues();
        row.put("event_oid", eventOid);
        row.put("player_uuid", player.getUUID());
        row.put("uuid", UUID.randomUUID().toString());
        row.put("trigger_name", trigger.getName());
        row.put("triggered_at", utc.format(new Date()));
        return !Uri.EMPTY.equals(cr.insert(GameContentProvider.getUri("player_actions"), row));
    }
}
