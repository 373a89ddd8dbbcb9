/*
 * Builds the chat binding from an inflated view tree. The static table maps seven view IDs to
 * slots 1 to 7 of an eight-entry array, slot 0 holds the root ConstraintLayout, and the
 * constructor hands the typed views to ChatBinding. onFieldChange declines every field and
 * executeBindings writes no view, so the dirty flag serves only to report pending bindings between
 * invalidateAll and the next pass.
 */
package uk.co.dalvebex.wild.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import uk.co.dalvebex.wild.BR;
import uk.co.dalvebex.wild.R;
import uk.co.dalvebex.wild.ui.login.MainViewModel;

public class ChatBindingImpl extends ChatBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Each value is a slot index in the array that mapBindings returns, and the private
        // constructor reads the same indexes, so the two sides must change together.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.chatToolbar, 1);
        sViewsWithIds.put(R.id.tvWaitResponse, 2);
        sViewsWithIds.put(R.id.messagesList, 3);
        sViewsWithIds.put(R.id.msgInput, 4);
        sViewsWithIds.put(R.id.llTimeBar, 5);
        sViewsWithIds.put(R.id.tvInChatTimeRemaining, 6);
        sViewsWithIds.put(R.id.btnInChatMoreTime, 7);
    }
    // views
    private final ConstraintLayout constraintLayout;
    /**
     * The initial -1 sets every bit, so bindings count as pending until the constructor's
     * invalidateAll narrows the flag to 0x2.
     */
    private long mDirtyFlags = -1L;

    public ChatBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // The count is 8 because slot 0 holds the root and slots 1 to 7 hold the mapped views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));

    }
    private ChatBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.Button) bindings[7]
            , (androidx.appcompat.widget.Toolbar) bindings[1]
            , (android.widget.LinearLayout) bindings[5]
            , (com.stfalcon.chatkit.messages.MessagesList) bindings[3]
            , (com.stfalcon.chatkit.messages.MessageInput) bindings[4]
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[2]
            );

        this.constraintLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.constraintLayout.setTag(null);

        // Attaches this binding to the root view so that the runtime can find it again from the
        // view.
        setRootTag(root);

        // Marks the binding dirty and schedules the first executeBindings pass once the fields are
        // assigned.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x2 is the only bit this binding sets, and any nonzero value makes
            // hasPendingBindings return true.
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
        // No observable is registered, so no change notice ever marks this binding dirty.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Only the viewModel ID is accepted; any other ID returns false, which tells the caller
        // that this layout does not declare that variable.
        if (BR.viewModel == variableId) {
            setViewModel((MainViewModel) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setViewModel (MainViewModel ViewModel) {
    }

    @Override
    protected void executeBindings() {
        // Clearing the flag under the same lock as invalidateAll makes hasPendingBindings return
        // false once this pass has run.
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
}
