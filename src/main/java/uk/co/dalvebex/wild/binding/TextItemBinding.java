/*
 * Declares the binding type for a text-item layout that takes a LoginViewModel variable and
 * receives one TextView from its implementation.
 */
package uk.co.dalvebex.wild.binding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import uk.co.dalvebex.wild.ui.login.LoginViewModel;

public abstract class TextItemBinding extends ViewDataBinding {

  protected TextItemBinding(Object _bindingComponent, View _root, int _localFieldCount, TextView textView2) {
    super(_bindingComponent, _root, _localFieldCount);
  }
  public abstract void setViewModel (LoginViewModel viewModel);
}
