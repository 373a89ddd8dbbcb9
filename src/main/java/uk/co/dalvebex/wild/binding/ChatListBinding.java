/*
 * Declares the binding type for the chat-list layout. It keeps the image, animation and
 * status-text views that the implementation shows or hides, holds the view model, and inflates
 * from R.layout.chatlist through the data binding runtime.
 */
package uk.co.dalvebex.wild.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.airbnb.lottie.LottieAnimationView;
import com.stfalcon.chatkit.dialogs.DialogsList;

import uk.co.dalvebex.wild.R;
import uk.co.dalvebex.wild.ui.login.MainViewModel;

public abstract class ChatListBinding extends ViewDataBinding {
  public final LottieAnimationView animationView;
  public final ImageView imageView;
  /**
   * Set by the implementation's setViewModel and read in executeBindings; it stays null until a
   * model is supplied.
   */
  protected MainViewModel viewModel;
  public final TextView statusText;
  protected ChatListBinding(Object _bindingComponent, View _root, int _localFieldCount, DialogsList dialogsList, ImageView imageView, LottieAnimationView animationView, TextView statusText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.imageView = imageView;
    this.animationView = animationView;
    this.statusText = statusText;
  }
  public abstract void setViewModel (MainViewModel viewModel);

  /**
   * Delegates to the four-argument overload with the default binding component.
   */
  public static ChatListBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }
  @Deprecated
  public static ChatListBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object bindingComponent) {
    // A layout that maps to another binding type throws ClassCastException at this cast.
    return (ChatListBinding)ViewDataBinding.inflateInternal(inflater, R.layout.chatlist, root, attachToRoot, bindingComponent);
  }

}
