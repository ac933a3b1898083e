/*
 * Maps keys to view models and calls onCleared on each model it lets go, whether replaced or
 * cleared.
 */
package com.pelnenix.arch.lifecycle;

import java.util.HashMap;
import java.util.Map;

/** The view models of one holder, by key. */
public class ViewModelStores {

    private final Map<String, ViewModel> models = new HashMap<>();

    public ViewModel get(String key) {
        return models.get(key);
    }

    public void put(String key, ViewModel model) {
        ViewModel old = models.put(key, model);
        // Putting the same instance again under its key keeps it alive; only a different model
        // that is displaced gets onCleared.
        if (old != null && old != model) {
            old.onCleared();
        }
    }

    public void clear() {
        for (ViewModel model : models.values()) {
            model.onCleared();
        }
        models.clear();
    }
}
