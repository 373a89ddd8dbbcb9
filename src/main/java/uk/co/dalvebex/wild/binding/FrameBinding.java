/*
 * Declares the binding type for a layout that exposes one FrameLayout, taken from the rootFrame
 * argument, as the public frameLayout field.
 */
package uk.co.dalvebex.wild.binding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.ViewDataBinding;

public abstract class FrameBinding extends ViewDataBinding {
  public final FrameLayout frameLayout;
  protected FrameBinding(Object _bindingComponent, View _root, int _localFieldCount, FrameLayout rootFrame) {
    super(_bindingComponent, _root, _localFieldCount);
    this.frameLayout = rootFrame;
  }
}
