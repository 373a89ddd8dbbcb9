/*
 * Shares the activity-scoped LoginViewModel among the login screens and turns its events into
 * fragment swaps and activity starts. onCreateView subscribes to the view model's step,
 * phone-number error and navigation events: a step event shows the matching fragment via showStep,
 * an error shows a long toast, and a navigation event calls navigate, which finishes the login
 * activity. The subclasses shown call super.onCreateView to get these observers and then inflate
 * their own layout.
 */
package uk.co.dalvebex.wild.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import uk.co.dalvebex.wild.R;
import uk.co.dalvebex.wild.ui.Destination;
import uk.co.dalvebex.wild.ui.GenderPreferenceActivity;
import uk.co.dalvebex.wild.ui.main.MainActivity;

public abstract class LoginFragment extends Fragment {
    protected LoginViewModel viewModel;
    /**
     * Login leaves the intent null and nothing starts. When keepLoginOpen is false, finish()
     * follows the start, so Back does not return to login.
     */
    public void navigate(Destination destination, boolean keepLoginOpen) {
        Intent intent = null;
        switch (destination) {
            case Main: {
                intent = new Intent(this.getActivity(), MainActivity.class);
                break;
            }
            case MyGenderPref: {
                intent = new Intent(this.getActivity(), GenderPreferenceActivity.class);
                intent.putExtra("MODE", "me");
                break;
            }

        }
        if (intent != null) {
            startActivity(intent);
            if (!keepLoginOpen) {
                this.getActivity().finish();
            }
        }
    }

    /**
     * Both branches replace the container content under the tag "findThisFragment". They differ
     * only in the extra addToBackStack(null) call, which lets Back return to the previous step.
     */
    public void showStep(LoginStep loginStep, boolean addToBackStack) {
        // Only PhoneNumber and VerificationCode have cases; for Welcome the fragment is still null
        // when it reaches replace.
        Fragment fragment = null;
        FragmentTransaction ft;
        switch (loginStep) {
            case PhoneNumber: {
                fragment = new PhoneNumberFragment();
                break;
            }
            case VerificationCode: {
                fragment = new VerificationCodeFragment();
                break;
            }
        }
        if (addToBackStack) {
            ft = this.getActivity().getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.container, fragment, "findThisFragment");
            ft.addToBackStack(null);
            ft.commit();
        } else {
            ft = this.getActivity().getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.container, fragment, "findThisFragment");
            ft.commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Scoped to the activity, so every login fragment in it gets the same LoginViewModel
        // instance and sees the same events.
        viewModel = ViewModelProviders.of(this.getActivity()).get(LoginViewModel.class);


        // Bound to the view lifecycle, so each observer stops when this fragment's view is
        // destroyed.
        viewModel.getStepEvent().observe(getViewLifecycleOwner(), new Observer<Pair<LoginViewModel, LoginStep>>() {
            @Override
            public void onChanged(Pair<LoginViewModel, LoginStep> event) {
                // Pair.first carries the view model and is ignored; only the step is used, and it
                // always goes on the back stack.
                LoginStep step = event.second;
                showStep(step, true);
            }
        });

        viewModel.getPhoneNumberError().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String error) {
                Toast.makeText(LoginFragment.this.getContext(), error, Toast.LENGTH_LONG).show();
            }
        });

        viewModel.getNavigationEvent().observe(getViewLifecycleOwner(), new Observer<Pair<LoginViewModel, Destination>>() {
            @Override
            public void onChanged(Pair<LoginViewModel, Destination> event) {
                Destination destination = event.second;
                // Passing false means a navigation event always finishes the hosting activity once
                // another activity starts.
                LoginFragment.this.navigate(destination, false);
            }
        });

        // Returns no view of its own; subclasses call this for the observers, discard the null
        // result and inflate their layout.
        return null;
    }
}
