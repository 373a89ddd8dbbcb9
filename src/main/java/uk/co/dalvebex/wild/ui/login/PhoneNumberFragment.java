package uk.co.dalvebex.wild.ui.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.a0;

import uk.co.dalvebex.wild.R;
import uk.co.dalvebex.wild.binding.FragmentInputBinding;

/**
 * Phone-number step; binds login_fragment to the shared view model.
 */
public class PhoneNumberFragment extends LoginFragment {
    FragmentInputBinding binding;

    @Override
    public void p0(@Nullable Bundle savedInstanceState) {
        super.p0(savedInstanceState);

        viewModel =  a0.b(this.u()).a(LoginViewModel.class);
    }

    // Inflate the layout for this fragment
    @Override
    public View onCreateView(@NonNull LayoutInflater container, ViewGroup inflater, Bundle savedInstanceState) {

        // Runs first so the observers exist before the view is bound.
        super.onCreateView(container, inflater, savedInstanceState);

        binding = DataBindingUtil.inflate(container, R.layout.login_fragment, inflater, false);
        View view = binding.s();

        binding.F(this);
        binding.setViewModel(viewModel);

        return view;
    }



}
