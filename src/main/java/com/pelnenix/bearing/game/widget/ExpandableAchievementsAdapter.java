/*
 * Shows the game's categories as expandable groups, with their achievements as children, each
 * achievement labelled with the player's progress. Three setters each copy one loader cursor into
 * a list or map, then ask the view to refresh. Rows are built from those copies when they are
 * drawn, so the setters can be called in any order and any number of times. getStats adds up the
 * same copies into totals for the header.
 */
package com.pelnenix.bearing.game.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.pelnenix.bearing.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The game's categories as groups, their achievements as children, each with the player's progress.
 * The cursors are copied when set (the loaders own and close them).
 */
public class ExpandableAchievementsAdapter extends BaseExpandableListAdapter {

    /**
     * Copied row of the achievements cursor; position gives its order inside its category.
     */
    private static final class Achievement {
        String uid;
        String name;
        int points;
        int position;
    }

    private final Context context;
    /**
     * Each entry is {uid, name} in cursor order; the list index is the group position.
     */
    private final List<String[]> categories = new ArrayList<>();
    /**
     * Keyed by category uid. An achievement whose category_uid matches no category row is kept
     * here but is never shown or counted.
     */
    private final Map<String, List<Achievement>> achievements = new HashMap<>();
    /** achievement uid → {completed, total} over its rule actions. */
    private final Map<String, int[]> progress = new HashMap<>();

    public ExpandableAchievementsAdapter(Context ctx) {
        context = ctx;
    }

    /** Columns uid, name (in their order). */
    public void setCategoriesCursor(Cursor cursor) {
        categories.clear();
        // Rewinding to -1 reads the whole cursor even when a loader or an earlier read left it at
        // another row.
        for (cursor.moveToPosition(-1); cursor.moveToNext(); ) {
            categories.add(new String[]{text(cursor, "uid"), text(cursor, "name")});
        }
        notifyDataSetChanged();
    }

    /** Columns uid, points, name, category_uid, position. */
    public void setAchievementsCursor(Cursor cursor) {
        achievements.clear();
        for (cursor.moveToPosition(-1); cursor.moveToNext(); ) {
            Achievement achievement = new Achievement();
            achievement.uid = text(cursor, "uid");
            achievement.name = text(cursor, "name");
            achievement.points = cursor.getInt(cursor.getColumnIndexOrThrow("points"));
            achievement.position = cursor.getInt(cursor.getColumnIndexOrThrow("position"));
            // Achievements are grouped by category_uid as they are read, so each category gets its
            // own list.
            achievements.computeIfAbsent(text(cursor, "category_uid"), c -> new ArrayList<>()).add(achievement);
        }
        for (List<Achievement> list : achievements.values()) {
            // Sorting by position sets the order of the children, whatever order the cursor
            // returned them in.
            list.sort(Comparator.comparingInt(a -> a.position));
        }
        notifyDataSetChanged();
    }

    /** Columns achievement_uid, total, completed. */
    public void setPlayerProgressCursor(Cursor cursor) {
        progress.clear();
        for (cursor.moveToPosition(-1); cursor.moveToNext(); ) {
            // One achievement can have several rows; their counts add into one {completed, total}
            // pair.
            int[] sum = progress.computeIfAbsent(text(cursor, "achievement_uid"), a -> new int[2]);
            int total = cursor.getInt(cursor.getColumnIndexOrThrow("total"));
            // Completed is capped at each row's total, so one overfull row cannot make up for
            // another row that is short. For rows (total 3, completed 5) and (total 2, completed
            // 1), the pair is {3+1, 5} = {4, 5}, which is not complete.
            sum[0] += Math.min(total, cursor.getInt(cursor.getColumnIndexOrThrow("completed")));
            sum[1] += total;
        }
        notifyDataSetChanged();
    }

    private static String text(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    private boolean isCompleted(Achievement achievement) {
        int[] sum = progress.get(achievement.uid);
        // A total of zero never counts as complete, so an achievement with no progress rows, or
        // rows that sum to zero, stays open.
        return sum != null && sum[1] > 0 && sum[0] >= sum[1];
    }

    private List<Achievement> achievementsOf(int group) {
        List<Achievement> list = achievements.get(categories.get(group)[0]);
        // A category with no achievements gets a new empty list that is not stored, so it shows no
        // children.
        return list == null ? new ArrayList<>() : list;
    }

    private int completedIn(List<Achievement> list) {
        int completed = 0;
        for (Achievement achievement : list) {
            completed += isCompleted(achievement) ? 1 : 0;
        }
        return completed;
    }

    /** The totals of completed achievements and categories (a category with all its achievements completed). */
    public Stats getStats() {
        int achievementsTotal = 0;
        int achievementsDone = 0;
        int categoriesDone = 0;
        // Example: three categories, one with 2 of 2 done, one with 1 of 3, one empty, give
        // achievements 3 of 5 and categories 1 of 3.
        for (int group = 0; group < categories.size(); group++) {
            List<Achievement> list = achievementsOf(group);
            int done = completedIn(list);
            achievementsTotal += list.size();
            achievementsDone += done;
            // An empty category counts toward categoriesTotal but never toward categoriesDone.
            categoriesDone += !list.isEmpty() && done == list.size() ? 1 : 0;
        }
        return new Stats(context, achievementsDone, achievementsTotal, categoriesDone, categories.size());
    }

    @Override
    public int getGroupCount() {
        return categories.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return achievementsOf(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return categories.get(groupPosition)[1];
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return achievementsOf(groupPosition).get(childPosition).name;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions and hasStableIds is false, so the list does not rely on an id
        // staying with the same category after a refresh.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled view is reused as it is; both of its texts are overwritten below, so nothing
        // from its earlier row remains.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_expandable_list_item_2, parent, false);
        List<Achievement> list = achievementsOf(groupPosition);
        ((TextView) view.findViewById(android.R.id.text1)).setText(categories.get(groupPosition)[1]);
        ((TextView) view.findViewById(android.R.id.text2)).setText(context.getString(R.string.game_stats_of, completedIn(list), list.size()));
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        Achievement achievement = achievementsOf(groupPosition).get(childPosition);
        // With no progress rows the child shows 0 of 0 together with its points.
        int[] sum = progress.get(achievement.uid);
        ((TextView) view.findViewById(android.R.id.text1)).setText(achievement.name);
        ((TextView) view.findViewById(android.R.id.text2)).setText(context.getString(R.string.game_achievement_progress,
                sum == null ? 0 : sum[0], sum == null ? 0 : sum[1], achievement.points));
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children are display only and cannot be selected.
        return false;
    }

    /** The player's completed achievements and categories, as text and as spoken descriptions. */
    public static class Stats {
        /**
         * The context is kept so the strings are formatted when they are asked for.
         */
        private final Context context;
        private final int achievementsDone;
        private final int achievementsTotal;
        private final int categoriesDone;
        private final int categoriesTotal;

        Stats(Context context, int achievementsDone, int achievementsTotal, int categoriesDone, int categoriesTotal) {
            this.context = context;
            this.achievementsDone = achievementsDone;
            this.achievementsTotal = achievementsTotal;
            this.categoriesDone = categoriesDone;
            this.categoriesTotal = categoriesTotal;
        }

        public CharSequence getAchievementsStats() {
            return context.getString(R.string.game_stats_of, achievementsDone, achievementsTotal);
        }

        public CharSequence getAccessibilityAchievments() {
            return context.getString(R.string.description_accessibility_achievements, achievementsDone, achievementsTotal);
        }

        public CharSequence getCategoriesStats() {
            return context.getString(R.string.game_stats_of, categoriesDone, categoriesTotal);
        }

        public CharSequence getAccessibilityCategories() {
            return context.getString(R.string.description_accessibility_categories, categoriesDone, categoriesTotal);
        }
    }
}
