package uk.co.dalvebex.wild.ui.main;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.x;
import androidx.lifecycle.y;

import uk.co.dalvebex.wild.MyApp;
import uk.co.dalvebex.wild.R;

public class PageViewModel extends y {

    private MutableLiveData<Integer> sectionNumber = new MutableLiveData<>();
    public MutableLiveData<String> title;
    public MutableLiveData<String> subtitle;

    public PageViewModel() {
        x.a(sectionNumber, new c.b.a.c.a<Integer, String>() {
            @Override
            public String a(Integer input) {
                return "Hello world from section: " + input;
            }

        });

        title = new MutableLiveData<>();
        subtitle = new MutableLiveData<>();

        // Title and subtitle are filled from string resources when the model is created, so
        // MyApp's context must already be available.
        title.l(MyApp.Companion.getContext().getString(R.string.app_name));
        subtitle.l(MyApp.Companion.getContext().getString(R.string.find_someone_looking_for_fun_nnearby_tonight));
    }

    public int getSectionNumber() {
        return sectionNumber.e(); };

    public void setSectionNumber(int number) {
        sectionNumber.n(number);
    }



}
