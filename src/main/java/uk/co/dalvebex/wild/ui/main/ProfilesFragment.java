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
import androidx.lifecycle.ViewModelProviders;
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
    public void onDestroyView() {
        super.onDestroyView();
        // profilesObserver and mViewModel are both assigned in onCreateView; if it never ran, there is
        // nothing to remove.
        if  (profilesObserver != null && mViewModel != null) {
            mViewModel.getProfiles().removeObserver(profilesObserver);
        }
        // Taking the adapter off the list detaches its holders, which then drop their observers.
        profilesList.setAdapter(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the host context taken in onAttach.
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the callback that onResume registered, then nulls it so a repeated call does nothing
        // until onResume adds a new one.
        if (changeCallback != null) {
            adapter.pendingTrigger.removeOnPropertyChangedCallback(changeCallback);
            changeCallback = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // If profiles are already loaded, hide the searching layout now instead of waiting for the
        // observer. The adapter must already exist from onCreateView.
        if (adapter.getProfiles().size() > 0) {
            searchingLayout.setVisibility(View.GONE);
        }

        changeCallback = new Observable.OnPropertyChangedCallback() {
           @Override
           public void onPropertyChanged(Observable sender, int propertyId) {

               // Acts only when the trigger reads true, then resets it to false, so one trigger
               // causes one page switch.
               if (adapter.pendingTrigger.get() == true) {
                   FragmentActivity activity = getActivity();

                   // Switch the main pager to its third and last page, the chats.
                   if (activity != null && isAdded() && activity instanceof MainActivity) {
                       ((MainActivity) activity).getViewPager().setCurrentItem(2);
                   }
                   synchronized (adapter.pendingTrigger) {
                       adapter.pendingTrigger.set(false);
                   }
               }
           }
       };
       // Each call builds a new callback and overwrites the field. onPause must run between calls, or
       // the earlier callback stays registered with no field left to remove it.
       adapter.pendingTrigger.addOnPropertyChangedCallback(changeCallback);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentManager fm = getChildFragmentManager();
        // Looks up the existing card by tag before adding one, so R.id.ratecard never gets a
        // second RateEnjoyingFragment under "rateFragment".
        RateEnjoyingFragment fragment = (RateEnjoyingFragment) fm.findFragmentByTag("rateFragment");
        if (fragment == null) {
            fragment = new RateEnjoyingFragment();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.ratecard, fragment, "rateFragment");
            transaction.commit();
            fm.executePendingTransactions();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        if (getActivity() != null) {
            mViewModel = ViewModelProviders.of(getActivity()).get(MainViewModel.class);
        }

        SearchingUsersBinding binding = DataBindingUtil.inflate(inflater, R.layout.fragment_profile_list, container, false);
        binding.setViewModel(mViewModel);

        rootView = binding.getRoot();
        // The adapter is seeded with the current profiles value and the listener, so onAttach must
        // already have set the listener.
        adapter = ProfileAdapter.create(mViewModel.getProfiles().getValue(), listener, mViewModel).get();
        profilesList = rootView.findViewById(R.id.recyclist);
        searchingLayout = rootView.findViewById(R.id.searchingUsersLayout);
        searchingAnimation = rootView.findViewById(R.id.searchingUsers);
        // Starts INVISIBLE, keeping its space, until the observer makes it GONE for a non-empty
        // list or VISIBLE for an empty one.
        searchingLayout.setVisibility(View.INVISIBLE);
        profilesList.setLayoutManager(new LinearLayoutManager(getActivity()));
        profilesList.setAdapter(adapter);

        profilesObserver = new Observer<ArrayList<UserProfile>>() {
            @Override
            public void onChanged(final ArrayList<UserProfile> profiles) {
                // The adapter is updated even without a host or when isAdded() is false; only the view
                // changes below are skipped then.
                adapter.setProfiles(mViewModel.getProfiles().getValue());

                if (getActivity() == null || !isAdded()) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (profiles.size() > 0) {
                            searchingAnimation.pauseAnimation();
                            searchingLayout.setVisibility(View.GONE);
                        }
                        else {
                            searchingAnimation.resumeAnimation();
                            searchingLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        };

        // The observer is kept in a field so onDestroyView can remove this same instance.
        mViewModel.getProfiles().observeForever(profilesObserver);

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
