/*
 * Declares the binding type for the user-search screen. It holds the view model and exposes the
 * frame and three text views (title, subtitle and hint), whose text and visibility the
 * implementation drives from the view model.
 */
package uk.co.dalvebex.wild.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;

import uk.co.dalvebex.wild.ui.login.MainViewModel;

public abstract class SearchingUsersBinding extends ViewDataBinding {
  // variables
  protected MainViewModel viewModel;

  // views
  public final FrameLayout frameLayout;
  public final TextView titleText;
  public final TextView subtitleText;
  public final TextView hintText;

  protected SearchingUsersBinding(Object _bindingComponent, View _root, int _localFieldCount, FrameLayout frameLayout2, RelativeLayout ratecard, RecyclerView recyclist, LottieAnimationView searchingUsers, RelativeLayout searchingUsersLayout, TextView titleText, TextView subtitleText, TextView hintText) {
    super(_bindingComponent, _root, _localFieldCount);
    // The frameLayout2 argument becomes the public frameLayout field.
    this.frameLayout = frameLayout2;
    this.titleText = titleText;
    this.subtitleText = subtitleText;
    this.hintText = hintText;
  }
  /**
   * The implementation stores the model, sets its dirty bit and requests a rebind that recomputes
   * every bound value.
   */
  public abstract void setViewModel (MainViewModel viewModel);
}
