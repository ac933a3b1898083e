/*
 * Builds the cursor of date rows behind a schedule date spinner for one event. The caller first
 * supplies the event, the content URI to query and the URI to observe; loadDateRangeData then
 * queries that URI off the main thread and reshapes the result with setupCursorWithEventRange
 * before delivering it. The view model holds a single cursor and closes it when a different one
 * replaces it or when the model is cleared. A schedule-items-changed broadcast or a content change
 * forces a reload only if the signed-in user's ident differs from the one used for the last query.
 */
package com.pelnenix.bearing.client.eventguide.schedule.viewmodel;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.pelnenix.arch.lifecycle.ObservedViewModel;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;

import java.util.Calendar;
import java.util.Locale;

import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.LocalDate;

public class ScheduleDateSpinnerViewModel extends ObservedViewModel<Cursor> {

	private String        userIdent = "";
	private Event event;
	private Uri spinnerUri;

	public void setEventAndContentAndObservedUri(Event event, Uri spinnerUri, Uri observedUri) {
		this.event = event;
		this.spinnerUri = spinnerUri;

		setObservedUri(observedUri);
	}

	public void loadDateRangeData(boolean force) {
		// A query runs only when there is no cached cursor, the content was flagged changed, or
		// force is set, and an event has been supplied; otherwise the cached cursor, which may be
		// null, is delivered again.
		if (shouldReload(force) && event != null) {
			contentChanged = false;
			// The ident used for this query is kept so that onContentChanged can detect a user
			// switch.
			userIdent = User.getInstance().getIdent();

				new AsyncTask<Void, Void, Cursor>() {
					@Override
					protected Cursor doInBackground(Void... params) {
						// The upper bound is the day after the event's end date in the event's
						// time zone, so an event ending on the 12th sends the 13th as the second
						// selection argument.
						Calendar endCalendar = Calendar.getInstance();
						endCalendar.setTimeZone(event.timeZone());
						endCalendar.setTime(event.getEndDate());
						endCalendar.add(Calendar.DATE, 1);

						// Only selection arguments are passed; no projection or selection text is
						// given.
						Cursor data = ApplicationDelegate.getContext().getContentResolver().query(
							spinnerUri,
							null, null,
							new String[] {event.getDateFormatter().format(event.getStartDate()), event.getDateFormatter().format(endCalendar.getTime())},
							null
							);

						Cursor prependedCursor = setupCursorWithEventRange(data, event);

						/* If setupCursorWithEventRange returned a new cursor built from data, then we should close data */
						if (prependedCursor != data && data != null) {
							data.close();
						}

						return prependedCursor;
					}

					@Override
					protected void onPostExecute(Cursor result) {
						deliverResult(result);
					}
				}.execute();
		} else {
			deliverResult(data);
		}
	}

	@Override
	protected void deliverResult(Cursor result) {
		// The old cursor is closed only when a different one replaces it, because the no-reload
		// path redelivers the same cursor.
		if (result != data) {
			if (data != null && !data.isClosed()) {
				data.close();
			}
		}

		super.deliverResult(result);
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();

		/* Check if the userIdent has changed since the last query. If so, then reload the datasource. */
		if (!User.getInstance().getIdent().equals(userIdent)) {
			loadDateRangeData(true);
		}
	}

	@Override
	protected IntentFilter getBroadcastIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.pelnenix.schedule.scheduleItemsChanged");
		return intentFilter;
	}

	@Override
	public void onCleared() {
		super.onCleared();

		if (data != null && !data.isClosed()) {
			data.close();
		}
	}

	@Override
	protected void onBroadcastReceived(Context context, Intent intent) {
		super.onBroadcastReceived(context, intent);

		// Every matching broadcast goes through onContentChanged, which reloads only on a user
		// change.
		onContentChanged();
	}

	private boolean shouldReload(boolean force) {
		return (data == null) || contentChanged || force;
	}

	public Cursor setupCursorWithEventRange(Cursor data, Event event) {
		boolean hasBefore = false, hasAfter = false;
		LocalDate eventStartDate = new LocalDate(event.getStartDate(), DateTimeZone.forID(event.getTimeZone()));
		LocalDate eventEndDate = new LocalDate(event.getEndDate(), DateTimeZone.forID(event.getTimeZone()));
		// The day count is inclusive: a start on the 10th and an end on the 12th gives 3.
		int numberOfDatesInEventRange = Days.daysBetween(eventStartDate, eventEndDate).getDays() + 1;
		String before;
		String after;

		// With no data, or an event longer than 7 days, a non-empty query result is returned
		// untouched; otherwise the result is a single row for the start date.
		if (data == null || numberOfDatesInEventRange > 7) {
			if (data != null && data.getCount() > 0) {
				return data;
			} else {
				MatrixCursor eventRangeCursor = new MatrixCursor(new String[]{"_id", "display_text"});
				Calendar ecal = event.getStartCalendar();

				// The display text is year, two-digit month (Calendar months are 0-based, hence
				// +1), two-digit day, then weekday from 0 for Sunday to 6 for Saturday.
				eventRangeCursor.addRow(new Object[]{1, String.format(Locale.getDefault(), "%d %02d %02d %d",
						ecal.get(Calendar.YEAR), ecal.get(Calendar.MONTH) + 1, ecal.get(Calendar.DATE), ecal.get(Calendar.DAY_OF_WEEK) - 1)});

				// return only event day
				return eventRangeCursor;
			}
		}

		before = ApplicationDelegate.getContext().getString(R.string.schedule_schedule_before_event);
		after = ApplicationDelegate.getContext().getString(R.string.schedule_schedule_after_event);

		// Only the first and last rows are inspected, for the before and after labels; all other
		// query rows are replaced by generated day rows.
		if (data.getCount() > 0) {
			if (data.moveToFirst() && before.equals(data.getString(data.getColumnIndex("display_text")))) {
				hasBefore = true;
			}
			if (data.moveToLast() && after.equals(data.getString(data.getColumnIndex("display_text")))) {
				hasAfter = true;
			}
		}

		MatrixCursor eventRangeCursor = new MatrixCursor(new String[]{"_id", "display_text"});

		// With a before row, ids run 0 for it and 1 to n for the days; without one, the days start
		// at 0. A 3-day event with both labels gets ids 0 to 4.
		int pk = 0;

		if (hasBefore) {
			eventRangeCursor.addRow(new Object[]{pk++, before});
		}

		Calendar ecal = event.getStartCalendar();

		for (int day = 0; day < numberOfDatesInEventRange; day++, pk++, ecal.add(Calendar.DATE, 1)) {
			eventRangeCursor.addRow(new Object[]{pk, String.format(Locale.getDefault(), "%d %02d %02d %d",
					ecal.get(Calendar.YEAR), ecal.get(Calendar.MONTH) + 1, ecal.get(Calendar.DATE), ecal.get(Calendar.DAY_OF_WEEK) - 1)});
		}

		if (hasAfter) {
			// The loop's final increment leaves pk one past the last day, so the after row gets
			// the next id.
			eventRangeCursor.addRow(new Object[]{pk, after});
		}

		return eventRangeCursor;
	}
}
