/*
 * Abstract data-binding class for the session screen. It keeps ten of the layout's views as final
 * fields and holds a MainViewModel that subclasses apply through setViewModel. It also offers
 * inflate methods that build the binding from R.layout.fragment_session.
 */
package uk.co.dalvebex.wild.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.button.MaterialButton;

import uk.co.dalvebex.wild.R;
import uk.co.dalvebex.wild.ui.login.MainViewModel;

public abstract class FragmentSessionBinding extends ViewDataBinding {
  public final MaterialButton actionButton;

  public final LottieAnimationView profileAnimation;

  public final LottieAnimationView sessionAnimation;

  public final LottieAnimationView loadingAnimation;

  public final ConstraintLayout bannerLayout;

  public final TextView notificationTitle;

  public final TextView bannerTitle;

  public final TextView profileNameText;

  public final TextView notificationMessage;

  public final TextView hintText;

  protected MainViewModel viewModel;

  /**
   * bannerLayout takes the constraintLayout argument, which the Impl fills from its view slot 0,
   * and not the bannerCsl argument.
   */
  protected FragmentSessionBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout bannerCsl, Button btnDismiss, Button btnFix, MaterialButton actionButton,
      ConstraintLayout frameLayout, LottieAnimationView profileAnimation,
      LottieAnimationView sessionAnimation, LottieAnimationView loadingAnimation,
      CardView notificationCv, ConstraintLayout constraintLayout, Toolbar sessionToolbar,
      TextView tvBannerTitle, TextView notificationTitle, TextView bannerTitle,
      TextView profileNameText, TextView notificationMessage, TextView hintText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.actionButton = actionButton;
    this.profileAnimation = profileAnimation;
    this.sessionAnimation = sessionAnimation;
    this.loadingAnimation = loadingAnimation;
    this.bannerLayout = constraintLayout;
    this.notificationTitle = notificationTitle;
    this.bannerTitle = bannerTitle;
    this.profileNameText = profileNameText;
    this.notificationMessage = notificationMessage;
    this.hintText = hintText;
  }

  /**
   * Implementations store the view model here and schedule a rebind.
   */
  public abstract void setViewModel(MainViewModel viewModel);

  public static FragmentSessionBinding inflate(LayoutInflater inflater, ViewGroup root,
      boolean attachToRoot) {
    // Uses the default DataBindingComponent from DataBindingUtil, so callers need no component of
    // their own.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentSessionBinding inflate(LayoutInflater inflater, ViewGroup root,
      boolean attachToRoot, Object component) {
    // inflateInternal inflates R.layout.fragment_session into root, attaching it only when
    // attachToRoot is true, and returns the binding created for that layout, cast here to this
    // type.
    return (FragmentSessionBinding)ViewDataBinding.inflateInternal(inflater, R.layout.fragment_session, root, attachToRoot, component);
  }
}
