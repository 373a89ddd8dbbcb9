/*
 * Abstract data-binding class for a layout with a submit button, a Material text input layout and
 * its edit field. It exposes those views as final fields and holds a LoginViewModel that
 * subclasses apply through setViewModel.
 */
package uk.co.dalvebex.wild.binding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import uk.co.dalvebex.wild.ui.login.LoginViewModel;

public abstract class FragmentEditBinding extends ViewDataBinding {
  public final Button submitButton;

  public final TextInputLayout inputLayout;

  public final TextInputEditText inputField;

  protected LoginViewModel viewModel;

  /**
   * The three views are stored as given, and _localFieldCount goes to ViewDataBinding as the
   * number of observable slots.
   */
  protected FragmentEditBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button submitButton, TextInputLayout inputLayout, TextView txtTitle, TextInputEditText inputField) {
    super(_bindingComponent, _root, _localFieldCount);
    this.submitButton = submitButton;
    this.inputLayout = inputLayout;
    this.inputField = inputField;
  }

  public abstract void setViewModel(LoginViewModel viewModel);
}
