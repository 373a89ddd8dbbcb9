/*
 * Binds a LoginViewModel's verification-code state to the code-entry screen: the error text, the
 * loading flag and the code text, plus the submit click and text-change callbacks. LiveData
 * changes and setViewModel only set dirty bits and request a rebind, and executeBindings later
 * reads and clears those bits, fetches only the groups they touch, re-registers observers and then
 * writes to the views. The two listener stubs are created once and reused across rebinds, with
 * each rebind pointing them at the current view model.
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
import androidx.lifecycle.MutableLiveData;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import uk.co.dalvebex.wild.BR;
import uk.co.dalvebex.wild.R;
import uk.co.dalvebex.wild.ui.login.LoginViewModel;

/**
 * The code step's counterpart of FragmentInputBindingImpl, for login_verification_fragment.
 * Dirty bits: 0x1 verificationCodeError, 0x2 loading and 0x4 verificationCode, each matching its
 * LiveData slot. 0x8 marks a new view model and 0x10 a full rebind.
 */
public class LoginVerificationFragmentBindingImpl extends FragmentEditBinding {
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  private static final SparseIntArray sViewsWithIds;
  static {
    sViewsWithIds = new SparseIntArray();
    // txtTitle has no binding expression, so it is found by id and put in slot 4, after the tagged
    // views in slots 0 to 3.
    sViewsWithIds.put(R.id.txtTitle, 4);
  }
  private final ConstraintLayout contentLayout;
  private CodeTextWatcher codeTextWatcher;
  private CodeClickListener codeClickListener;
  /**
   * Starts with every bit set, but the constructor's invalidateAll replaces this with 0x10 before
   * any binding runs.
   */
  private long dirtyFlags = -1L;

  public LoginVerificationFragmentBindingImpl(DataBindingComponent bindingComponent, View root) {
    // Five binding slots: the four views in slots 0 to 3, plus txtTitle in slot 4.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
  }

  private LoginVerificationFragmentBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // 3 is the number of LiveData observer slots, ids 0 to 2.
    super(bindingComponent, root, 3, (Button) bindings[3], (TextInputLayout) bindings[1], (TextView) bindings[4], (TextInputEditText) bindings[2]);
    this.contentLayout = (ConstraintLayout) bindings[0];
    this.contentLayout.setTag(null);
    this.submitButton.setTag(null);
    this.inputLayout.setTag(null);
    this.inputField.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      // Assigns rather than ORs: 0x10 already sits in every mask that executeBindings checks, so
      // the other pending bits add nothing.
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
    // Only fieldId 0, a whole-value change, marks the slot's bit.
    if (fieldId != 0 || localFieldId < 0 || localFieldId > 2) {
      return false;
    }
    synchronized(this) {
      // For example, a change to verificationCode arrives as slot 2 and sets 1 << 2 = 0x4, which
      // only the 0x1c group reads.
      dirtyFlags |= 1L << localFieldId;
    }
    return true;
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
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
      dirtyFlags |= 0x8L;
    }
    notifyPropertyChanged(BR.viewModel);
    super.requestRebind();
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    // The flags are copied and cleared under the lock, so a change that arrives while the views
    // are being written sets fresh bits and schedules another pass instead of being lost.
    synchronized(this) {
      dirtyFlags = this.dirtyFlags;
      this.dirtyFlags = 0;
    }
    MutableLiveData<String> viewModelVerificationCodeError = null;
    String viewModelVerificationCodeErrorGetValue = null;
    MutableLiveData<Boolean> viewModelLoading = null;
    boolean viewModelLoadingGetValue = false;
    MutableLiveData<String> viewModelVerificationCode = null;
    String viewModelVerificationCodeGetValue = null;
    CodeTextWatcher viewModelOnVerifyCodeTextChanged = null;
    CodeClickListener viewModelVerifyCode = null;
    LoginViewModel viewModel = this.viewModel;

    // 0x19 is full rebind, new view model or error change. A change to loading alone (0x2) skips
    // this block.
    if ((dirtyFlags & 0x19L) != 0) {
      if (viewModel != null) {
        viewModelVerificationCodeError = viewModel.getVerificationCodeError();
      }
      // Registering with null when there is no view model removes the slot's previous observer, so
      // an old view model's LiveData no longer marks this binding dirty.
      updateLiveDataRegistration(0, viewModelVerificationCodeError);
      if (viewModelVerificationCodeError != null) {
        viewModelVerificationCodeErrorGetValue = viewModelVerificationCodeError.getValue();
      }
    }
    if ((dirtyFlags & 0x18L) != 0) {
      if (viewModel != null) {
        if (codeTextWatcher == null) {codeTextWatcher = new CodeTextWatcher(); }
        // setValue returns null for a null view model, so the views below get null listeners
        // rather than stubs that point at nothing.
        viewModelOnVerifyCodeTextChanged = codeTextWatcher.setValue(viewModel);
        if (codeClickListener == null) {codeClickListener = new CodeClickListener(); }
        viewModelVerifyCode = codeClickListener.setValue(viewModel);
      }
    }
    if ((dirtyFlags & 0x1aL) != 0) {
      if (viewModel != null) {
        viewModelLoading = viewModel.getLoading();
      }
      updateLiveDataRegistration(1, viewModelLoading);
      // safeUnbox gives false for a missing view model or a null value, which leaves the submit
      // button disabled.
      viewModelLoadingGetValue = safeUnbox(viewModelLoading != null ? viewModelLoading.getValue() : null);
    }
    if ((dirtyFlags & 0x1cL) != 0) {
      if (viewModel != null) {
        viewModelVerificationCode = viewModel.getVerificationCode();
      }
      updateLiveDataRegistration(2, viewModelVerificationCode);
      if (viewModelVerificationCode != null) {
        viewModelVerificationCodeGetValue = viewModelVerificationCode.getValue();
      }
    }

    // Listeners are reattached only when the view model changes or on a full rebind. Changes to
    // the LiveData values never touch them.
    if ((dirtyFlags & 0x18L) != 0) {
      this.submitButton.setOnClickListener(viewModelVerifyCode);
      TextViewBindingAdapter.setTextWatcher(this.inputField, null, viewModelOnVerifyCodeTextChanged, null, null);
    }
    if ((dirtyFlags & 0x1aL) != 0) {
      // loading is true while no request is in flight, so the button is enabled then.
      this.submitButton.setEnabled(viewModelLoadingGetValue);
    }
    if ((dirtyFlags & 0x19L) != 0) {
      LoginViewModel.showLayoutError(this.inputLayout, viewModelVerificationCodeErrorGetValue);
    }
    if ((dirtyFlags & 0x1cL) != 0) {
      TextViewBindingAdapter.setText(this.inputField, viewModelVerificationCodeGetValue);
    }
  }
  // Listener Stub Implementations
  public static class CodeClickListener implements android.view.View.OnClickListener{
    private LoginViewModel value;
    /**
     * The one instance is kept in a field and retargeted on each rebind, rather than a new
     * listener being created each time.
     */
    public CodeClickListener setValue(LoginViewModel value) {
      this.value = value;
      return value == null ? null : this;
    }
    @Override
    public void onClick(android.view.View view) {
      // The view only gets this stub when setValue had a non-null view model, so value is set
      // whenever a click reaches it.
      this.value.verifyCode(view);
    }
  }
  public static class CodeTextWatcher implements TextViewBindingAdapter.OnTextChanged{
    private LoginViewModel value;
    public CodeTextWatcher setValue(LoginViewModel value) {
      this.value = value;
      return value == null ? null : this;
    }
    @Override
    public void onTextChanged(java.lang.CharSequence s, int start, int before, int count) {
      // Forwards all four arguments unchanged, so the view model sees the same start, before and
      // count that the edit field reported.
      this.value.onVerifyCodeTextChanged(s, start, before, count);
    }
  }
}
