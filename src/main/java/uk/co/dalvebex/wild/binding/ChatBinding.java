/*
 * Declares the binding type for the chat layout. Its concrete subclass receives the toolbar,
 * message list, message input, time bar and waiting-response views, and its static inflate methods
 * build it from R.layout.chat through the data binding runtime.
 */
package uk.co.dalvebex.wild.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;

import uk.co.dalvebex.wild.R;
import uk.co.dalvebex.wild.ui.login.MainViewModel;

public abstract class ChatBinding extends ViewDataBinding {

  protected ChatBinding(Object _bindingComponent, View _root, int _localFieldCount, Button btnInChatMoreTime, Toolbar chatToolbar, LinearLayout llTimeBar, MessagesList messagesList, MessageInput msgInput, TextView tvInChatTimeRemaining, TextView tvWaitResponse) {
    super(_bindingComponent, _root, _localFieldCount);
  }
  public abstract void setViewModel (MainViewModel viewModel);

  /**
   * Uses the default binding component so that callers need not supply one, and delegates to the
   * four-argument overload.
   */
  public static ChatBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }
  @Deprecated
  public static ChatBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object bindingComponent) {
    // The cast holds only if the runtime returns a ChatBinding for R.layout.chat; any other
    // binding type throws ClassCastException here.
    return (ChatBinding)ViewDataBinding.inflateInternal(inflater, R.layout.chat, root, attachToRoot, bindingComponent);
  }

}
