/*
 * Abstract data-binding class for the phone-entry layout that FragmentInputBindingImpl fills in.
 * It keeps the submit button, input layout, content ConstraintLayout and input field as final
 * fields, and leaves setViewModel to the subclass, which stores the LoginViewModel here and
 * rebinds.
 */
package uk.co.dalvebex.wild.binding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import uk.co.dalvebex.wild.ui.login.LoginViewModel;

public abstract class FragmentInputBinding extends ViewDataBinding {
  public final Button submitButton;

  public final TextInputLayout inputLayout;

  public final ConstraintLayout contentLayout;

  public final TextInputEditText inputField;

  protected LoginViewModel viewModel;

  /**
   * The argument order must match the Impl's call, which passes slots 3, 1, 0, 2 and 4 of its view
   * array in that order.
   */
  protected FragmentInputBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button submitButton, TextInputLayout inputLayout, ConstraintLayout contentLayout,
      TextInputEditText inputField, TextView txtTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.submitButton = submitButton;
    this.inputLayout = inputLayout;
    this.contentLayout = contentLayout;
    this.inputField = inputField;
  }

  public abstract void setViewModel(LoginViewModel viewModel);
}
