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
import uk.co.dalvebex.wild.binding.FragmentEditBinding;

/**
 * Verification-code step; binds login_verification_fragment to the shared view model.
 */
public class VerificationCodeFragment extends LoginFragment {
    FragmentEditBinding binding;


    @Override
    public void D0() {
        super.D0();

    }

// Inflate the layout for this fragment
    @Override
    public View onCreateView(@NonNull LayoutInflater container, ViewGroup inflater, Bundle savedInstanceState) {
        super.onCreateView(container, inflater, savedInstanceState);

        // Same lookup as in the super call, so the binding gets the model whose events are already
        // observed.
        viewModel = a0.b(this.u()).a(LoginViewModel.class);

        binding = DataBindingUtil.inflate(container, R.layout.login_verification_fragment, inflater, false);
        View view = binding.s();

        binding.F(this);
        binding.setViewModel(viewModel);

        return view;
    }

    @Override
    public void v0(@Nullable Bundle savedInstanceState) {
        super.v0(savedInstanceState);


    }
}
