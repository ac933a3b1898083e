/*
 * Checks that the rating dialog, given a layout and a rating of 3 in its arguments, shows its
 * styled rating bar at exactly that rating.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnenix.bearing.R;
import com.pelnenix.view.StyledRatingBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RatingBarAlertDialogFragmentTest {

    @Test
    public void showsTheRatingBarAtTheGivenRating() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Bundle args = new Bundle();
        // The layout goes under AlertDialogFragment's LAYOUT key, and the bar is looked up inside
        // it by id.
        args.putInt(AlertDialogFragment.LAYOUT, R.layout.dialog_rating_bar);
        args.putInt("rating", 3);
        RatingBarAlertDialogFragment fragment = new RatingBarAlertDialogFragment();
        fragment.setArguments(args);
        fragment.show(activity.getSupportFragmentManager(), "rating");
        // The dialog and its view exist only after the main looper has run the show.
        ShadowLooper.idleMainLooper();
        StyledRatingBar bar = fragment.getDialog().findViewById(R.id.view_session_detail_main_ratingbar_dialog);
        // A delta of 0 demands the rating be exactly 3.
        assertEquals(3f, bar.getRating(), 0f);
    }
}
