/*
 * LiveData whose observers receive a value only if it was set since the last delivery, so an
 * observer that subscribes again does not see an old value a second time.
 */
package uk.co.dalvebex.wild;

import java.util.concurrent.atomic.AtomicBoolean;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

// Delivers each value set on it to the observer only once
public class SingleEventLiveData<T> extends MutableLiveData<T> {

    private final AtomicBoolean pending = new AtomicBoolean(false);

    @Override
    public void observe(LifecycleOwner owner, final Observer<? super T> observer) {
        hasActiveObservers();

        super.observe(owner, new Observer<T>() {
            @Override
            public void onChanged(T t) {
                // compareAndSet lets one delivery through per setValue; with several observers,
                // only the first to run gets the value.
                if (pending.compareAndSet(true, false))
                    observer.onChanged(t);
            }
        });
    }

    @Override
    public void setValue(T value) {
        pending.set(true);

        super.setValue(value);
    }
}
