/*
 * Checks under Robolectric that ViewModelHolderFragment returns one model instance per class for a
 * fragment manager, and clears that model when the host activity is destroyed.
 */
package com.pelnenix.arch.lifecycle;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ViewModelHolderFragmentTest {

    /**
     * Records the onCleared call so the test can see that the holder released the model.
     */
    public static class CountingModel extends ViewModel {
        boolean cleared;

        @Override
        public void onCleared() {
            cleared = true;
        }
    }

    @Test
    public void sameInstanceUntilTheHostIsDestroyed() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = controller.get();
        CountingModel first = ViewModelHolderFragment.getViewModel(activity.getSupportFragmentManager(), CountingModel.class);
        // A second lookup with the same manager and class must return the very same object, not a
        // new model.
        assertSame(first, ViewModelHolderFragment.getViewModel(activity.getSupportFragmentManager(), CountingModel.class));
        // Taking the activity through pause, stop and destroy is what must lead to onCleared.
        controller.pause().stop().destroy();
        assertTrue(first.cleared);
    }
}
