/*
 * First login screen: it binds fragment_f_welcome to the shared LoginViewModel, publishes the
 * current Firebase user to it, and then immediately routes on. A signed-in user is sent to
 * GenderPreferenceActivity in me mode and the login activity finishes; otherwise the phone-number
 * step replaces this fragment without a back-stack entry.
 */
package uk.co.dalvebex.wild.ui.login;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProviders;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import uk.co.dalvebex.wild.R;
import uk.co.dalvebex.wild.binding.TextItemBinding;
import uk.co.dalvebex.wild.ui.Destination;

public class WelcomeFragment extends LoginFragment {

    TextItemBinding binding;

    /**
     * Plain factory; the fragment takes no arguments.
     */
    public static WelcomeFragment newInstance() {
        return new WelcomeFragment();
    }


    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

    }

// Inflate the layout for this fragment
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        viewModel = ViewModelProviders.of(this.getActivity()).get(LoginViewModel.class);

        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_f_welcome, container, false);
        View view = binding.getRoot();

        binding.setLifecycleOwner(this);
        binding.setViewModel(viewModel);

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // postValue delivers on the main thread later, so observers see the user after this method
        // returns.
        viewModel.getCurrentUser().postValue(user);

        // A signed-in user goes on to the gender setup, otherwise ask for the phone number
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            navigate(Destination.MyGenderPref, false);
        } else {
            // No back-stack entry, so Back from the phone step does not return to this routing
            // screen.
            showStep(LoginStep.PhoneNumber, false);
        }

        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }
}
