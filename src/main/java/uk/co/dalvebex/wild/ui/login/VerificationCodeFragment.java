/*
 * Verification-code login step: inflates login_verification_fragment with data binding and binds
 * it to the activity-scoped LoginViewModel, after the base onCreateView has added the step, error
 * and navigation observers.
 */
package uk.co.dalvebex.wild.ui.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProviders;

import uk.co.dalvebex.wild.R;
import uk.co.dalvebex.wild.binding.FragmentEditBinding;

public class VerificationCodeFragment extends LoginFragment {
    FragmentEditBinding binding;


    @Override
    public void onDetach() {
        super.onDetach();

    }

// Inflate the layout for this fragment
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Same instance the base class already fetched, since both ask the activity's
        // ViewModelProvider.
        viewModel = ViewModelProviders.of(this.getActivity()).get(LoginViewModel.class);

        binding = DataBindingUtil.inflate(inflater, R.layout.login_verification_fragment, container, false);
        View view = binding.getRoot();

        // Needed for LiveData-backed bindings in the layout to refresh the views under this
        // fragment's lifecycle.
        binding.setLifecycleOwner(this);
        binding.setViewModel(viewModel);

        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }
}
