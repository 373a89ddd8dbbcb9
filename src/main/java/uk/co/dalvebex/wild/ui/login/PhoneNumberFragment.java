/*
 * Phone-number login step: inflates login_fragment with data binding and binds it to the shared
 * LoginViewModel, which the base onCreateView fetches and observes.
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
import uk.co.dalvebex.wild.binding.FragmentInputBinding;

public class PhoneNumberFragment extends LoginFragment {
    FragmentInputBinding binding;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Fetches the same activity-scoped instance again; onCreateView already bound the one the
        // base class fetched, so this assignment changes nothing in practice.
        viewModel =  ViewModelProviders.of(this.getActivity()).get(LoginViewModel.class);
    }

    // Inflate the layout for this fragment
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        binding = DataBindingUtil.inflate(inflater, R.layout.login_fragment, container, false);
        View view = binding.getRoot();

        // Setting this fragment as lifecycle owner lets bound LiveData fields in the layout update
        // the views.
        binding.setLifecycleOwner(this);
        binding.setViewModel(viewModel);

        return view;
    }



}
