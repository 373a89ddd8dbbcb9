/*
 * Builds the text-item binding, putting the root FrameLayout in slot 0 and the textView2 view in
 * slot 1. No field is observed and executeBindings writes no view, so invalidateAll and
 * executeBindings make up the whole dirty-flag cycle that hasPendingBindings reports on.
 */
package uk.co.dalvebex.wild.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.ViewDataBinding;

import uk.co.dalvebex.wild.BR;
import uk.co.dalvebex.wild.R;
import uk.co.dalvebex.wild.ui.login.LoginViewModel;

public class TextItemBindingImpl extends TextItemBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Slot 1 is the value that the constructor reads as the TextView passed to
        // TextItemBinding.
        sViewsWithIds.put(R.id.textView2, 1);
    }
    // views
    private final FrameLayout frameLayout;
    private long mDirtyFlags = -1L;

    public TextItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // The count is 2: the root plus the text view.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));

    }
    private TextItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[1]
            );

        this.frameLayout = (android.widget.FrameLayout) bindings[0];
        this.frameLayout.setTag(null);

        setRootTag(root);

        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Any nonzero value counts as pending; 0x2 is the only bit used.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object _localFieldObj, int fieldId) {
        // Nothing is registered, so every change notice is declined.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Only the viewModel ID is accepted, and the value must be a LoginViewModel or the cast
        // throws.
        if (BR.viewModel == variableId) {
            setViewModel((LoginViewModel) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setViewModel (LoginViewModel ViewModel) {
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // No view depends on data, so a pass only clears the flag.
            mDirtyFlags = 0;
        }
    }
}
