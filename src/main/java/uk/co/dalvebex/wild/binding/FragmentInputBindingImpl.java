/*
 * Connects a LoginViewModel to a phone-entry form. LiveData for phone input error, loading and
 * phone number feed the layout's error, the button's enabled state and the field's text, and three
 * listener stubs send focus, click and text events back to the view model. Change callbacks and
 * setViewModel only OR bits into dirtyFlags under a lock and request a rebind; executeBindings
 * then takes and clears the bits and redoes just the work each bit selects. Bits 0x1, 0x2 and 0x4
 * stand for LiveData slots 0 to 2, 0x8 for a new view model and 0x10 for full invalidation.
 */
package uk.co.dalvebex.wild.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import uk.co.dalvebex.wild.BR;
import uk.co.dalvebex.wild.R;
import uk.co.dalvebex.wild.ui.login.LoginViewModel;

public class FragmentInputBindingImpl extends FragmentInputBinding {
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  private static final SparseIntArray sViewsWithIds;
  static {
    // txtTitle has an id but no expression, so it is mapped by id into slot 4 of the array that
    // mapBindings fills.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.txtTitle, 4);
  }
  private InputTextWatcher inputTextWatcher;
  private InputClickListener inputClickListener;
  private InputFocusListener inputFocusListener;
  /**
   * The value -1 marks everything dirty until the constructor's invalidateAll replaces it with
   * 0x10, which every mask in executeBindings includes.
   */
  private long dirtyFlags = -1L;

  public FragmentInputBindingImpl(DataBindingComponent bindingComponent, View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
  }

  private FragmentInputBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // 3 is the count of LiveData slots that onFieldChange serves; slot 0 of the view array is the
    // ConstraintLayout passed as contentLayout.
    super(bindingComponent, root, 3, (Button) bindings[3], (TextInputLayout) bindings[1], (ConstraintLayout) bindings[0], (TextInputEditText) bindings[2], (TextView) bindings[4]);
    this.submitButton.setTag(null);
    this.inputLayout.setTag(null);
    this.contentLayout.setTag(null);
    this.inputField.setTag(null);
    setRootTag(root);
    // Schedules the first full bind; the views show nothing from the view model until
    // executeBindings runs.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      // Assigned rather than ORed, because 0x10 alone selects every block of executeBindings, so
      // other pending bits add nothing.
      dirtyFlags = 0x10L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (dirtyFlags != 0L)
        return true;
    }
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // localFieldId is the slot given to updateLiveDataRegistration: 0 is the input error, 1 is
    // loading and 2 is the phone number. Unknown slots return false and request no rebind.
    switch (localFieldId) {
    case 0:
        return onChangeViewModelPhoneInputError((androidx.lifecycle.MutableLiveData<String>) object, fieldId);
    case 1:
        return onChangeViewModelLoading((androidx.lifecycle.MutableLiveData<Boolean>) object, fieldId);
    case 2:
        return onChangeViewModelPhoneNumber((androidx.lifecycle.MutableLiveData<String>) object, fieldId);
    }
    return false;
  }

  private boolean onChangeViewModelPhoneInputError(androidx.lifecycle.MutableLiveData<String> ViewModelPhoneInputError, int fieldId) {
    // LiveData changes arrive with fieldId 0, so only that id sets the bit and asks for a rebind;
    // other ids return false.
    if (fieldId == 0) {
      synchronized(this) {
        dirtyFlags |= 0x1L;
      }
      return true;
    }
    return false;
  }

  private boolean onChangeViewModelLoading(androidx.lifecycle.MutableLiveData<Boolean> ViewModelLoading, int fieldId) {
    if (fieldId == 0) {
      synchronized(this) {
        dirtyFlags |= 0x2L;
      }
      return true;
    }
    return false;
  }

  private boolean onChangeViewModelPhoneNumber(androidx.lifecycle.MutableLiveData<String> ViewModelPhoneNumber, int fieldId) {
    if (fieldId == 0) {
      synchronized(this) {
        dirtyFlags |= 0x4L;
      }
      return true;
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
    // Only BR.viewModel belongs to this layout; false tells the caller the variable was not
    // applied.
    if (BR.viewModel == variableId) {
      setViewModel((LoginViewModel) variable);
      return true;
    }
    return false;
  }

  @Override
  public void setViewModel(LoginViewModel ViewModel) {
    this.viewModel = ViewModel;
    synchronized(this) {
      // Every mask in executeBindings includes 0x8, so a new view model re-reads all three
      // LiveData fields and rebuilds the listeners.
      dirtyFlags |= 0x8L;
    }
    notifyPropertyChanged(1);
    super.requestRebind();
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    // Copy and clear happen under one lock, so a change that arrives mid-pass sets bits for the
    // next pass instead of being lost.
    synchronized(this) {
      dirtyFlags = this.dirtyFlags;
      this.dirtyFlags = 0;
    }
    boolean viewModelLoadingGetValue = false;
    androidx.lifecycle.MutableLiveData<java.lang.Boolean> viewModelLoading = null;
    androidx.lifecycle.MutableLiveData<java.lang.String> viewModelPhoneNumber = null;
    InputTextWatcher viewModelOnPhoneTextChanged = null;
    androidx.lifecycle.MutableLiveData<java.lang.String> viewModelPhoneInputError = null;
    InputFocusListener viewModelOnPhoneFocusChanged = null;
    java.lang.String viewModelPhoneNumberGetValue = null;
    InputClickListener viewModelSendVerificationCode = null;
    LoginViewModel viewModel = this.viewModel;
    java.lang.String viewModelPhoneInputErrorGetValue = null;
    if ((dirtyFlags & 0x1fL) != 0) {


        if ((dirtyFlags & 0x19L) != 0) {

            if (viewModel != null) {
              // read viewModel.phoneInputError
              viewModelPhoneInputError = viewModel.getPhoneInputError();
            }
            // Called even with null, so slot 0 stops observing the previous LiveData; later
            // changes come back through onFieldChange as bit 0x1.
            updateLiveDataRegistration(0, viewModelPhoneInputError);

            if (viewModelPhoneInputError != null) {
              // read viewModel.phoneInputError.getValue()
              viewModelPhoneInputErrorGetValue = viewModelPhoneInputError.getValue();
            }
        }
        if ((dirtyFlags & 0x18L) != 0) {

            if (viewModel != null) {
              // read viewModel::onPhoneTextChanged
              if (inputTextWatcher == null) {inputTextWatcher = new InputTextWatcher(); }
              viewModelOnPhoneTextChanged = inputTextWatcher.setValue(viewModel);
              // read viewModel::sendVerificationCode
              if (inputClickListener == null) {inputClickListener = new InputClickListener(); }
              viewModelSendVerificationCode = inputClickListener.setValue(viewModel);
              // read viewModel::onPhoneFocusChanged
              if (inputFocusListener == null) {inputFocusListener = new InputFocusListener(); }
              viewModelOnPhoneFocusChanged = inputFocusListener.setValue(viewModel);
            }
        }
        if ((dirtyFlags & 0x1aL) != 0) {

            if (viewModel != null) {
              // read viewModel.loading
              viewModelLoading = viewModel.getLoading();
            }
            updateLiveDataRegistration(1, viewModelLoading);

            // read viewModel.loading.getValue()
            viewModelLoadingGetValue = safeUnbox(viewModelLoading != null ? viewModelLoading.getValue() : null);
        }
        if ((dirtyFlags & 0x1cL) != 0) {

            if (viewModel != null) {
              // read viewModel.phoneNumber
              viewModelPhoneNumber = viewModel.getPhoneNumber();
            }
            updateLiveDataRegistration(2, viewModelPhoneNumber);

            if (viewModelPhoneNumber != null) {
              // read viewModel.phoneNumber.getValue()
              viewModelPhoneNumberGetValue = viewModelPhoneNumber.getValue();
            }
        }
    }
    // Listeners change only with bit 0x8 or 0x10; a phone number update alone (0x4) skips this
    // block and just resets the text.
    if ((dirtyFlags & 0x18L) != 0) {
      this.submitButton.setOnClickListener(viewModelSendVerificationCode);
      this.inputField.setOnFocusChangeListener(viewModelOnPhoneFocusChanged);
      // Only the on-text-changed callback is wired; the null arguments leave the before-change and
      // after-change callbacks unset.
      TextViewBindingAdapter.setTextWatcher(this.inputField, null, viewModelOnPhoneTextChanged, null, null);
    }
    if ((dirtyFlags & 0x1aL) != 0) {
      this.submitButton.setEnabled(viewModelLoadingGetValue);
    }
    if ((dirtyFlags & 0x19L) != 0) {
      // The error string is null when the view model, its LiveData or the value is null.
      LoginViewModel.showLayoutError(this.inputLayout, viewModelPhoneInputErrorGetValue);
    }
    if ((dirtyFlags & 0x1cL) != 0) {
      // setText leaves the field untouched when the text is unchanged, so a number echoed back
      // from typing does not reset it.
      TextViewBindingAdapter.setText(this.inputField, viewModelPhoneNumberGetValue);
    }
  }
  // Listener Stub Implementations
  public static class InputFocusListener implements android.view.View.OnFocusChangeListener{
    private LoginViewModel value;
    public InputFocusListener setValue(LoginViewModel value) {
      this.value = value;
      return value == null ? null : this;
    }
    @Override
    public void onFocusChange(android.view.View view, boolean hasFocus) {
      // Forwards to the view model stored by the latest setValue; binding attaches this stub only
      // while that value is non-null.
      this.value.onPhoneFocusChanged(view, hasFocus);
    }
  }
  public static class InputClickListener implements android.view.View.OnClickListener{
    private LoginViewModel value;
    public InputClickListener setValue(LoginViewModel value) {
      this.value = value;
      return value == null ? null : this;
    }
    @Override
    public void onClick(android.view.View view) {
      this.value.sendVerificationCode(view);
    }
  }
  public static class InputTextWatcher implements TextViewBindingAdapter.OnTextChanged{
    private LoginViewModel value;
    public InputTextWatcher setValue(LoginViewModel value) {
      this.value = value;
      return value == null ? null : this;
    }
    @Override
    public void onTextChanged(java.lang.CharSequence s, int start, int before, int count) {
      this.value.onPhoneTextChanged(s, start, before, count);
    }
  }
}
