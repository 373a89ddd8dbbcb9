/*
 * Declares the binding type for the main screen. It holds the view model and exposes the
 * coordinator root and the title text view, which the implementation updates from view-model
 * LiveData.
 */
package uk.co.dalvebex.wild.binding;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import uk.co.dalvebex.wild.ui.login.MainViewModel;

public abstract class MainBinding extends ViewDataBinding {
  // variables
  protected MainViewModel viewModel;

  // views
  public final CoordinatorLayout coordinatorLayout;
  public final TextView title;

  protected MainBinding(Object _bindingComponent, View _root, int _localFieldCount, TabLayout MainTabLayout, AppBarLayout appbar, CoordinatorLayout coordinator, Toolbar toolbar, TextView title, ViewPager viewPager) {
    super(_bindingComponent, _root, _localFieldCount);
    this.coordinatorLayout = coordinator;
    this.title = title;
  }
  /**
   * The implementation stores the model, sets its dirty bit and requests a rebind.
   */
  public abstract void setViewModel (MainViewModel viewModel);

}
