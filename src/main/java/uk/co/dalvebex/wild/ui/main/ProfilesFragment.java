package uk.co.dalvebex.wild.ui.main;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.Observable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.a0;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;

import java.util.ArrayList;

import uk.co.dalvebex.wild.R;
import uk.co.dalvebex.wild.binding.SearchingUsersBinding;
import uk.co.dalvebex.wild.firebase.UserProfile;
import uk.co.dalvebex.wild.RatePrompt;
import uk.co.dalvebex.wild.ui.main.rate.RateEnjoyingFragment;
import uk.co.dalvebex.wild.ui.login.MainViewModel;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link ProfileSelectionListener}
 * interface.
 */
public class ProfilesFragment extends CoroutineFragment {

    private ProfileSelectionListener listener;
    private ProfileAdapter adapter = null;
    private Observable.OnPropertyChangedCallback changeCallback = null;
    private Observer<ArrayList<UserProfile>> profilesObserver;

    private RelativeLayout searchingLayout = null;
    private LottieAnimationView searchingAnimation = null;
    /**
     * Incremented in the constructor and never decremented, so it counts every instance created,
     * including ones the fragment manager recreates.
     */
    private static int instanceCount = 0;
    private RecyclerView profilesList = null;

    private View rootView;

    private View rateCardView;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ProfilesFragment() {
        instanceCount++;
    }

    @Override
    public void A0() {
        super.A0();
        // profilesObserver and viewModel are both assigned in z0; if z0 never ran, there is
        // nothing to remove.
        if  (profilesObserver != null && viewModel != null) {
            viewModel.profiles.m(profilesObserver);
        }
    }

    @Override
    public void D0() {
        super.D0();
        // Drops the reference to the host context taken in s0.
        listener = null;
    }

    @Override
    public void L0() {
        super.L0();
        // Removes the callback that Q0 registered, then nulls it so a repeated call does nothing
        // until Q0 adds a new one.
        if (changeCallback != null) {
            adapter.pendingTrigger.b(changeCallback);
            changeCallback = null;
        }
    }

    @Override
    public void Q0() {
        super.Q0();

        // If profiles are already loaded, hide the searching layout now instead of waiting for the
        // observer. The adapter must already exist from z0.
        if (adapter.getProfiles().size() > 0) {
            searchingLayout.setVisibility(View.GONE);
        }

        changeCallback = new Observable.OnPropertyChangedCallback() {
           @Override
           public void d(Observable sender, int propertyId) {

               // Acts only when the trigger reads true, then resets it to false, so one trigger
               // causes one page switch.
               if (adapter.pendingTrigger.e() == true) {
                   FragmentActivity activity = u();

                   // Switch the main pager to its fourth page.
                   if (activity != null && f0() && activity instanceof cMainActivity) {
                       ((cMainActivity) activity).getViewPager().setCurrentItem(3);
                   }
                   synchronized (adapter.pendingTrigger) {
                       adapter.pendingTrigger.f(false);
                   }
               }
           }
       };
       // Each call builds a new callback and overwrites the field. L0 must run between calls, or
       // the earlier callback stays registered with no field left to remove it.
       adapter.pendingTrigger.a(changeCallback);
    }

    @Override
    public void U0(View view, Bundle savedInstanceState) {
        super.U0(view, savedInstanceState);
        FragmentManager fm = A();
        // Looks up the existing card by tag before adding one, so R.id.ratecard never gets a
        // second RateEnjoyingFragment under "rateFragment".
        RateEnjoyingFragment fragment = (RateEnjoyingFragment) fm.i0("rateFragment");
        if (fragment == null) {
            fragment = new RateEnjoyingFragment();
            FragmentTransaction transaction = fm.l();
            transaction.c(R.id.ratecard, fragment, "rateFragment");
            transaction.i();
            fm.e0();
        }
    }

    @Override
    public void s0(Context context) {
        super.s0(context);
        if (context instanceof ProfileSelectionListener) {
            listener = (ProfileSelectionListener) context;
        } else {
            // The host must implement ProfileSelectionListener, or attaching fails with this
            // exception.
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void v0(Bundle savedInstanceState) {
        super.v0(savedInstanceState);
    }

    @Override
    public View z0(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.z0(inflater, container, savedInstanceState);

        if (u() != null) {
            viewModel = a0.b(u()).a(MainViewModel.class);
        }

        SearchingUsersBinding binding = (SearchingUsersBinding) DataBindingUtil.e(inflater, R.layout.fragment_profile_list, container, false);
        binding.setFragment(this);
        binding.setViewModel(viewModel);

        rootView = binding.s();
        // The adapter is seeded with the current profiles value and the listener, so s0 must
        // already have set the listener.
        adapter = (ProfileAdapter) ProfileAdapter.create(viewModel.profiles.e(), listener, viewModel).get();
        profilesList = (RecyclerView)(rootView.findViewById(R.id.recyclist));
        searchingLayout = (RelativeLayout)rootView.findViewById(R.id.searchingUsersLayout);
        searchingAnimation = (LottieAnimationView)rootView.findViewById(R.id.searchingUsers);
        // Starts INVISIBLE, keeping its space, until the observer makes it GONE for a non-empty
        // list or VISIBLE for an empty one.
        searchingLayout.setVisibility(View.INVISIBLE);
        profilesList.setLayoutManager(new LinearLayoutManager(u()));
        profilesList.setAdapter(adapter);

        profilesObserver = new Observer<ArrayList<UserProfile>>() {
            @Override
            public void d(final ArrayList<UserProfile> profiles) {
                // The adapter is updated even without a host or when f0() is false; only the view
                // changes below are skipped then.
                adapter.setProfiles(viewModel.profiles.e());

                if (u() == null || !f0()) {
                    return;
                }

                u().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (profiles.size() > 0) {
                            searchingAnimation.d();
                            searchingLayout.setVisibility(View.GONE);
                        }
                        else {
                            searchingAnimation.m();
                            searchingLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        };

        // The observer is kept in a field so A0 can remove this same instance.
        viewModel.profiles.i(profilesObserver);

        rateCardView = rootView.findViewById(R.id.ratecard);
        // The rate card is shown only when the flag is true; otherwise it takes no space.
        if (RatePrompt.INSTANCE.shouldShowRatePrompt() == true)
            rateCardView.setVisibility(View.VISIBLE);
        else
            rateCardView.setVisibility(View.GONE);

        return rootView;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface ProfileSelectionListener {
        void onProfileSelected(UserProfile userProfile);
    }
}
