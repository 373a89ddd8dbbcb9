/*
 * Holds page state: a section number set and read through its accessors, and title and subtitle
 * strings loaded from the app's string resources when the view model is built.
 */
package uk.co.dalvebex.wild.ui.main;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import uk.co.dalvebex.wild.MyApp;
import uk.co.dalvebex.wild.R;

public class PageViewModel extends ViewModel {

    private MutableLiveData<Integer> sectionNumber = new MutableLiveData<>();
    public MutableLiveData<String> title;
    public MutableLiveData<String> subtitle;

    public PageViewModel() {
        Transformations.map(sectionNumber, new androidx.arch.core.util.Function<Integer, String>() {
            @Override
            public String apply(Integer input) {
                return "Hello world from section: " + input;
            }

        });

        title = new MutableLiveData<>();
        subtitle = new MutableLiveData<>();

        // postValue hands the value to the main thread, so title and subtitle can still read null
        // right after construction.
        title.postValue(MyApp.Companion.getContext().getString(R.string.app_name));
        subtitle.postValue(MyApp.Companion.getContext().getString(R.string.find_someone_looking_for_fun_nnearby_tonight));
    }

    public int getSectionNumber() {
        // Unboxes the stored Integer, so calling this before setSectionNumber throws a
        // NullPointerException.
        return sectionNumber.getValue(); };

    public void setSectionNumber(int number) {
        // setValue stores the number at once and must be called on the main thread.
        sectionNumber.setValue(number);
    }



}
