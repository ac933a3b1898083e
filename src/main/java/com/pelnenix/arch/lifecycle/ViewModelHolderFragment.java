/*
 * Keeps ViewModel instances alive across activity recreation by storing them in a retained
 * fragment that has no UI, keyed by each model class's canonical name. getViewModel finds the
 * holder fragment in a FragmentManager by its tag, or adds one synchronously. It then asks that
 * fragment for the model, which returns the stored instance or builds and stores a new one. Every
 * stored model is dropped when the fragment is finally destroyed.
 */
package com.pelnenix.arch.lifecycle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pelnenix.util.CCLogger;

public final class ViewModelHolderFragment extends Fragment {

  private static final String FRAGMENT_TAG = ViewModelHolderFragment.class.getCanonicalName();

  private ViewModelStores mViewModelStores = new ViewModelStores();

  public ViewModelHolderFragment() {

    // Retaining the instance keeps mViewModelStores alive through configuration changes, so
    // onDestroy runs only when the host really goes away.
    setRetainInstance(true);
  }

  @SuppressWarnings("unused")
  public static <T extends ViewModel> T getViewModel(final FragmentManager manager, final Class<T> modelClass) {

    ViewModelHolderFragment fragment = (ViewModelHolderFragment) manager.findFragmentByTag(FRAGMENT_TAG);

    if (fragment == null) {

      fragment = new ViewModelHolderFragment();
      // Allowing state loss lets the holder be added even after the host saved its state.
      manager.beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
      // Running the add at once makes a second lookup by tag find this fragment instead of adding
      // a duplicate holder.
      manager.executePendingTransactions();
    }

    return fragment.get(modelClass);
  }

  @Override
  public void onDestroy() {

    super.onDestroy();
    mViewModelStores.clear();
  }

  private <T extends ViewModel> T get(final Class<T> modelClass) {

    String canonicalName = modelClass.getCanonicalName();

    // Local and anonymous classes have no canonical name, so there would be no key to store them
    // under.
    if (canonicalName == null) {

      throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
    }

    ViewModel model = mViewModelStores.get(canonicalName);

    // isInstance is false for a null model, so a missing entry falls through to creation, as does
    // an entry of another type, which is then overwritten by the put below.
    if (modelClass.isInstance(model)) {

      //noinspection unchecked
      return (T) model;

    } else {

      if (model != null)
        CCLogger.warn(
            FRAGMENT_TAG, "attempt to retrive different viewModel class from the same key");
    }

    @SuppressWarnings("TryWithIdenticalCatches") T viewModel;

    try {
      // Needs an accessible no-argument constructor; both reflective failures are rethrown
      // unchecked, and nothing is stored.
      viewModel = modelClass.newInstance();
    } catch (java.lang.InstantiationException e) {
      throw new RuntimeException("Cannot create an instance of " + modelClass, e);
    } catch (IllegalAccessException e) {
      throw new RuntimeException("Cannot create an instance of " + modelClass, e);
    }

    mViewModelStores.put(canonicalName, viewModel);
    return viewModel;
  }
}
