package com.pelnenix.bearing.client.eventguide.myschedule;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.SessionRegistrationState;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.GroupRestriction;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.EntityPolicyHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterValue;
import com.cvent.oss.android.util.ThreadUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Return codes: 0 is success, 3 is add blocked by policy, 4 is not in schedule or scheduling
 * disabled, and any other value is a raw policy code from removal.
 */
public class MyScheduleHandler {

    private static final String TAG = MyScheduleHandler.class.getSimpleName();

    /**
     * Removes an entry from the user's 'My Schedule'.
     *
     * @param scheduleItem The ScheduleItem to be removed from the schedule
     * @return 0 - success 4 - not in schedule, otherwise the policy error code
     */
    public static int removeFromSchedule(ScheduleItem scheduleItem) {
        return removeFromSchedule(scheduleItem, true);
    }

    /**
     * Removes an entry from the user's 'My Schedule'.
     *
     * @param scheduleItem The ScheduleItem to be removed from the schedule.
     * @param track        Whether or not this should be tracked.
     * @return 0 - success 4 - not in schedule, otherwise the policy error code
     */
    public static int removeFromSchedule(ScheduleItem scheduleItem, boolean track) {
        // The policy check applies only to items backed by "activities", matched case-sensitively;
        // other items start with code 0.
        EntityPolicyHelper helper = new EntityPolicyHelper();
        int policyErrorCode = 0;

        // Item doesn't exist
        if (scheduleItem == null) {
            return 4;
        }

        if ("activities".equals(scheduleItem.getEntityTableName())) {
            policyErrorCode = helper.isRemovingFromScheduleAllowed(scheduleItem.getEntityRecordOid());
        }

        // A policy refusal stops the removal only when tracking; an untracked removal goes ahead
        // whatever the policy code is.
        if (track && policyErrorCode != 0) {
            return policyErrorCode;
        }

        // delete the record
        try {
            // A failed local save is only logged. Broadcast, analytics and sync queueing still
            // run, and the method still returns 0.
            scheduleItem.saveWithStatus(ScheduleItem.Status.deleted);
        } catch (Exception e) {
            CCLogger.error(TAG, "removeFromSchedule", String.format("Error - Could not delete scheduled item. scheduleItem = %s. Error message = %s", scheduleItem, e.getLocalizedMessage()), e);
        }

        if (track) {
            // Items with an entity table are sessions and get the add/remove broadcast; items
            // without one are logged as appointments.
            if (!TextUtils.isEmpty(scheduleItem.getEntityTableName())) {
                // Update selected state of UI elements
                SessionRegistrationState.sendAddRemoveBroadcast(false, scheduleItem.getEntityRecordOid());
                AnalyticsEngine.logEventScheduleItem(TrackedParameterContext.ACTION_CONTEXT_DETAIL, TrackedParameterValue.EVENT_SCHEDULE_ITEM_TYPE_ENTITY, TrackedParameterValue.EVENT_SCHEDULE_ITEM_ACTION_CANCELED, 0, scheduleItem);
            } else {
                AnalyticsEngine.logAppointment(scheduleItem, TrackedParameterContext.ACTION_CONTEXT_DETAIL);
            }
        }

        // Queueing runs whether or not tracking is on. The offline toast shows only when tracking
        // is on.
        boolean offlineQueuedSuccessfully = MyScheduleSyncHelper.deleteFromSchedule(scheduleItem);
        // still return operation as successful, but notify user that item won't be completely
        // removed until later.
        if (!offlineQueuedSuccessfully && track) {
            // show a toast
            ThreadUtil.runOnMainThread(() -> Toast.makeText(ApplicationDelegate.getContext(), R.string.appointment_offline_cancellation_toast, Toast.LENGTH_SHORT).show());
        }

        return 0;
    }

    /**
     * Only "activities", matched in any case, resolves to a Session. Null arguments or any other
     * table give null.
     */
    public Session findSession(String entityTableName, String entityRecordOid) {
        Session session = null;
        if (entityTableName != null && entityRecordOid != null) {
            if (entityTableName.equalsIgnoreCase("activities")) {
                session = SyncObject.findFirstByOid(Session.class, entityRecordOid);
            }
        }

        return session;
    }

    /**
     * Add entry to user's 'My Schedule'.
     *
     * @param session The session to be added to the schedule.
     * @return 0 - success 3 - not allowed by policy 4 - schedules not enabled
     */
    public static int addToSchedule(Session session) {
        return addToSchedule(session, true);
    }

    /**
     * Add entry to user's 'My Schedule'.
     *
     * @param session The session to be added to the schedule.
     * @param track   Whether or not the addition to the schedule should be tracked.
     * @return 0 - success 3 - not allowed by policy 4 - schedules not enabled
     */
    public static int addToSchedule(Session session, boolean track) {
        Event selectedEvent = Event.getSelectedEvent();

        // if schedules don't apply, don't do anything.
        if (selectedEvent == null || !selectedEvent.isSessionSchedulingEnabled()) {
            return 4;
        }

        // see if this session can be added to the schedule based on the policy
        EntityPolicyHelper helper = new EntityPolicyHelper();
        // Every non-zero policy code becomes 3, so callers cannot tell one policy refusal from
        // another.
        int policyErrorCode = helper.isAddingSessionAllowed(session.getOid());
        if (policyErrorCode != 0) {
            return 3;
        }

        ScheduleItem scheduleItem = new ScheduleItem();
        scheduleItem.setEntityRecordOid(session.getOid());
        scheduleItem.setEntityTableName("activities");

        scheduleItem.setName(session.getName());

        scheduleItem.setLocation(session.getLocationName());

        Location location = SyncObject.findFirstByOid(Location.class, session.getLocationOid());
        if (location != null) {
            if (location.getLongitude() != null) {
                // Coordinates are stored as strings, and each one is set only when the Location
                // has it.
                scheduleItem.setLongitude(Double.toString(location.getLongitude()));
            }

            if (location.getLatitude() != null) {
                scheduleItem.setLatitude(Double.toString(location.getLatitude()));
            }
        }

        scheduleItem.copyDateValueFromSyncObject(session, "start_datetime", "start_datetime");
        scheduleItem.copyDateValueFromSyncObject(session, "end_datetime", "end_datetime");

        scheduleItem.setStatus(ScheduleItem.Status.added);

        // See if the ScheduleItem already exists in the database. Preserve the ID and OID if found.
        String whereClause = String.format("%s = ? and %s = ?", "entity_table_name", "entity_record_oid");
        // Matching on table name and record oid turns a re-add of a removed session into an update
        // of the same row, not a second row.
        ScheduleItem existingScheduleItem = ScheduleItem.findFirstByCriteria(ScheduleItem.class, whereClause, scheduleItem.getEntityTableName(), scheduleItem.getEntityRecordOid());
        if (existingScheduleItem != null) {
            scheduleItem.setId(existingScheduleItem.getId());
            scheduleItem.setOid(existingScheduleItem.getOid());
        }

        scheduleItem.save();
        // Save locally first, then queue the sync, so the queued item has its id and oid.
        MyScheduleSyncHelper.addToSchedule(scheduleItem);

        // Update selected state of UI elements
        SessionRegistrationState.sendAddRemoveBroadcast(true, scheduleItem.getEntityRecordOid());

        if (track) {
            AnalyticsEngine.logEventScheduleItem(TrackedParameterContext.ACTION_CONTEXT_DETAIL, TrackedParameterValue.EVENT_SCHEDULE_ITEM_TYPE_ENTITY, TrackedParameterValue.EVENT_SCHEDULE_ITEM_ACTION_CREATED, 0, scheduleItem);
        }

        return 0;
    }

    /**
     * Unlike the static variants, this skips the policy and scheduling-enabled checks.
     */
    public void addToSchedule(ScheduleItem item, HttpClientResultCallback callback) {
        item.saveWithStatus(ScheduleItem.Status.added);
        MyScheduleSyncHelper.addToSchedule(item, callback);
    }

    public void addInvitee(ScheduleItemInvitee invitee) {
        try {
            // Local save and sync queueing share one try block. If the save throws, nothing is
            // queued and the error is only logged.
            invitee.saveWithState(ScheduleItemInvitee.State.PENDING);
            MyScheduleSyncHelper.addToInvitees(invitee);
        } catch (Exception e) {
            CCLogger.error(TAG, "addInvitee", "Error - Could not add invitee. invitee = " + invitee, e);
        }
    }

    /**
     * A null list adds nothing. Each invitee is handled on its own, so one failure does not stop
     * the rest.
     */
    public void addInvitees(List<ScheduleItemInvitee> invitees) {
        if (invitees != null) {
            for (ScheduleItemInvitee invitee : invitees) {
                addInvitee(invitee);
            }
        }
    }

    public void updateScheduleItem(ScheduleItem scheduleItem) {
        try {
            scheduleItem.saveWithStatus(ScheduleItem.Status.updated);
            MyScheduleSyncHelper.updateScheduleItem(scheduleItem);
        } catch (Exception e) {
            CCLogger.error(TAG, "updateScheduleItem", String.format("Error - Could not update scheduled item. scheduleItem = %s. Error message = %s", scheduleItem, e.getLocalizedMessage()), e);
        }
    }

    /**
     * Returns the sync queueing result. If the save or logging throws, it returns true, so the
     * caller shows no offline toast.
     */
    boolean updateInvitee(ScheduleItemInvitee invitee, ScheduleItemInvitee.State state, TrackedParameterContext context) {
        try {
            invitee.saveWithState(state);

            AnalyticsEngine.logAppointment(invitee, context);

            return MyScheduleSyncHelper.updateInvitee(invitee);
        } catch (Exception e) {
            CCLogger.error(TAG, "updateInvitee", String.format("Error - Could not update invitee. invitee = %s. Error message = %s", invitee, e.getLocalizedMessage()), e);
            return true;
        }
    }

    @SuppressWarnings("unchecked")
    public void updateInviteeAsync(final String scheduleItemOid, final String inviteeIdent, final ScheduleItemInvitee.State state, final TrackedParameterContext context) {
        // We do some pretty complicated stuff in updateInvitee that shouldn't be run on the main thread
        new AsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                // get out arguments from params
                String scheduleItemOid = (String) params[0];
                String inviteeIdent = (String) params[1];
                ScheduleItemInvitee.State state = (ScheduleItemInvitee.State) params[2];
                TrackedParameterContext context = (TrackedParameterContext) params[3];

                // Need to fully load the object.
                ScheduleItemInvitee inviteeFull = ScheduleItemInvitee.findFirstByIdentAndScheduleItem(inviteeIdent, scheduleItemOid);

                // If the user declined this scheduleitem and it was external, we delete it
                if (state == ScheduleItemInvitee.State.DECLINED) {
                    ScheduleItem foundItem = ScheduleItem.findFirstByOid(ScheduleItem.class, scheduleItemOid);

                    // Only external appointments are deleted on decline. Other declined items stay
                    // and are updated through the invitee state.
                    if (foundItem != null && "external".equalsIgnoreCase(foundItem.getAppointmentType())) {
                        foundItem.delete();
                    }
                }

                return updateInvitee(inviteeFull, state, context);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);

                // Show a toast if the update did not go through and the state is a valid state.
                if (!success && (state == ScheduleItemInvitee.State.ACCEPTED || state == ScheduleItemInvitee.State.DECLINED)) {
                    Toast.makeText(ApplicationDelegate.getContext(), R.string.appointment_offline_update_toast, Toast.LENGTH_SHORT).show();
                }

                // Notify the appropriate content providers for this action.
                if (Event.getSelectedEvent() != null) {
                    ApplicationDelegate.getContext().getContentResolver().notifyChange(EventContentProvider.buildListUri(Event.getSelectedEvent(), "invitations").build(), null);
                    ApplicationDelegate.getContext().getContentResolver().notifyChange(EventContentProvider.buildListUri(Event.getSelectedEvent(), "my-schedule").build(), null);
                }
            }
        }.execute(scheduleItemOid, inviteeIdent, state, context);
    }

    @SuppressWarnings("unchecked")
    public List<ScheduleItem> getMySchedule(String parsableDate) {
        // Exclude deleted and pending registration items, then filter for the date if one is given
        StringBuilder whereClause = new StringBuilder();
        // ifnull treats a null status or registration_status as an empty string, so those rows are
        // kept, not dropped by the comparison.
        whereClause.append(String.format(" ( ifnull(%s, '') != '%s' AND ifnull(%s, '') != '%s')", "status", ScheduleItem.Status.deleted, "registration_status", ScheduleItem.RegistrationStatus.pending_registration));
        // The date must be in zero-padded year-month-day form to equal strftime('%Y-%m-%d'). An
        // empty or null date means all dates.
        if (!TextUtils.isEmpty(parsableDate)) {
            whereClause.append(" and (");
            whereClause.append(" strftime('%Y-%m-%d', ");
            whereClause.append("start_datetime");
            whereClause.append(")");
            whereClause.append(" = '");
            // escape quotes so the date can't break out of the SQL literal
            whereClause.append(parsableDate.replace("'", "''"));
            whereClause.append("' ");
            whereClause.append(") ");
        }

        String sort = String.format("%s ASC, %s ASC", "start_datetime", "end_datetime");

        List<ScheduleItem> rawItems = ScheduleItem.findByCriteria(ScheduleItem.class, whereClause.toString(), sort);
        List<ScheduleItem> correctItems = new ArrayList<>();

        for (ScheduleItem scheduleItem : rawItems) {
            // Filter on group restrictions here.
            if (GroupRestriction.isUserAllowedToViewEntity(scheduleItem.getEntityTableName(), scheduleItem.getEntityRecordOid())) {
                // These are backed by activities. Be sure to load the corresponding entity variables.
                scheduleItem.updateWithBackingActivity();
                correctItems.add(scheduleItem);
            }
        }

        return correctItems;
    }

    /**
     * Generates and returns Compass URI for the given scheduleitem entity.
     * <p/>
     * Example URI: nx://detail?tableName=schedule_items&oid=xyz123
     *
     * @param scheduleItem The details of this scheduleitem will be encoded in the URI.
     * @return The Compass URI for the given scheduleitem entity.
     */
    public String getNxUrlForScheduleItem(ScheduleItem scheduleItem) {
        // Returns null when the item or its oid is null.
        String url = null;
        if (scheduleItem != null && scheduleItem.getOid() != null) {
            CompassUriBuilder uri = new CompassUriBuilder();
            uri.encodedPath("nx://detail");
            uri.appendQueryParameter("tableName", "schedule_items");
            uri.appendQueryParameter("oid", scheduleItem.getOid());
            url = uri.toString();
        }

        return url;
    }

    /**
     * Generates and returns Compass URI for the given scheduleitem entity.
     * <p/>
     * Example URI: nx://detail?tableName=activities&oid=xyz123
     *
     * @param scheduleItem The details of this scheduleitem will be encoded in the URI.
     * @return The Compass URI for the given scheduleitem entity.
     */
    public String getNxUrlForActivity(ScheduleItem scheduleItem) {
        // Uses the entity record oid, not the schedule item's own oid, so the link opens the
        // backing session.
        String url = null;
        if (scheduleItem != null && scheduleItem.getEntityRecordOid() != null) {
            CompassUriBuilder uri = new CompassUriBuilder();
            uri.encodedPath("nx://detail");
            uri.appendQueryParameter("tableName", "activities");
            uri.appendQueryParameter("oid", scheduleItem.getEntityRecordOid());
            url = uri.toString();
        }

        return url;
    }

    /**
     * Removes an entry from the user's 'My Schedule'.
     *
     * @return 0 - success 4 - not in schedule, otherwise the policy error code
     */
    public static int removeFromSchedule(String tableName, String recordOid) {
        ScheduleItem scheduleItem = null;

        // "activities" matches in any case, but "schedule_items" must match exactly. Any other
        // table returns 4.
        if ("activities".equalsIgnoreCase(tableName)) {
            scheduleItem = findScheduleItemBySessionOid(recordOid);
        } else if ("schedule_items".equals(tableName)) {
            scheduleItem = SyncObject.findFirstByOid(ScheduleItem.class, recordOid);
        }

        if (scheduleItem != null) {
            return removeFromSchedule(scheduleItem);
        } else {
            return 4;
        }
    }

    /**
     * Searches myschedule for a session item of the given id
     *
     * @return ScheduleItem Matching the oid argument
     */
    public static ScheduleItem findScheduleItemBySessionOid(String oid) {
        // Matches on entity_record_oid only, with no table or status filter, so it can return an
        // item that is already marked deleted.
        return ScheduleItem.findFirstByCriteria(ScheduleItem.class,
                String.format("%s = ?", "entity_record_oid"),
                oid);
    }

    public AvailableAction getNextAvailableCheckinUserAction(String tableName, String recordOid) {

        AvailableAction availableAction = AvailableAction.NO_AVAILABLE_ACTION;

        Event selectedEvent = Event.getSelectedEvent();

        // No selected event so return no action
        if (selectedEvent == null) {
            return availableAction;
        }

        // Checkin in event is disabled so return no action
        if (!selectedEvent.isCheckinEnabled()) {
            return availableAction;
        }

        // Get the ScheduledItem by tableName entityRecordOid
        ScheduleItem scheduleItem = getScheduleItem(tableName, recordOid);

        // A found schedule item supplies the session oid. Without one, the oid is only trusted as
        // a session oid when the table is "activities".
        if (scheduleItem != null) {
            tableName = scheduleItem.getEntityTableName();
            recordOid = scheduleItem.getEntityRecordOid();
        } else if (!"activities".equals(tableName)) {
            // Only for activities is the recordOid a Sessions oid
            recordOid = null;
        }

        // Pull up the session associated with the ScheduleItem
        Session session = findSession(tableName, recordOid);

        // No session so checkin does not apply
        if (session == null) {
            return availableAction;
        }

        // User has not already checked into the session. Allow checkin
        if (!session.userHasCheckedIn()) {
            availableAction = AvailableAction.CHECKIN;
        } else {
            availableAction = AvailableAction.CHECKED_IN;
        }

        return availableAction;
    }

    /**
     * Table names are matched exactly here. Null arguments or an unknown table give null.
     */
    private ScheduleItem getScheduleItem(String tableName, String recordOid) {

        ScheduleItem scheduleItem = null;

        if (tableName != null && recordOid != null) {

            if (tableName.equals("schedule_items")) {
                scheduleItem = getScheduleItemByOid(recordOid);
            } else if (tableName.equals("activities")) {
                scheduleItem = getScheduleItemFromSessionOid(recordOid);
            }
        }

        return scheduleItem;
    }

    private ScheduleItem getScheduleItemFromSessionOid(String sessionOid) {

        StringBuilder criteriaBuilder = new StringBuilder();

        criteriaBuilder.append(String.format("%s = '%s'", "entity_table_name", "activities"));
        criteriaBuilder.append(" and ");
        criteriaBuilder.append(String.format("%s = ?", "entity_record_oid"));
        criteriaBuilder.append(" and ");
        // Items marked deleted are excluded, so a removed session is treated as not scheduled.
        criteriaBuilder.append(String.format("ifnull(%s, '') != '%s'", "status", ScheduleItem.Status.deleted));

        return ScheduleItem.findFirstByCriteria(ScheduleItem.class, criteriaBuilder.toString(), sessionOid);
    }

    private ScheduleItem getScheduleItemByOid(String oid) {

        StringBuilder criteriaBuilder = new StringBuilder();

        criteriaBuilder.append(String.format("%s = ?", "oid"));
        criteriaBuilder.append(" and ");
        criteriaBuilder.append(String.format("ifnull(%s, '') != '%s'", "status", ScheduleItem.Status.deleted));

        return ScheduleItem.findFirstByCriteria(ScheduleItem.class, criteriaBuilder.toString(), oid);
    }
}
