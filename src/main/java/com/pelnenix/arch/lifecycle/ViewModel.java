package com.pelnenix.arch.lifecycle;

/** A model kept by {@link ViewModelHolderFragment}; created through its public no-argument constructor. */
public abstract class ViewModel {

    /** Called when the holder is destroyed and the model is no longer used. */
    public void onCleared() {
    }
}
