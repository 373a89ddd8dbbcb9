/*
 * Binds the chat-list layout to a MainViewModel. When the model or its chat's hasChats LiveData
 * changes, executeBindings reads the boolean and sets the image, animation and status text to
 * VISIBLE when the value is false and to GONE when it is true. Bit 0x1 marks a hasChats change,
 * 0x2 a new view model and 0x4 invalidateAll. setViewModel and onFieldChange set these bits, and
 * executeBindings takes and clears them under the object's lock.
 */
package uk.co.dalvebex.wild.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;

import uk.co.dalvebex.wild.BR;
import uk.co.dalvebex.wild.R;
import uk.co.dalvebex.wild.ui.login.MainViewModel;
import uk.co.dalvebex.wild.ui.main.FirebaseChat.ChatIO;

public class ChatListBindingImpl extends ChatListBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // The constructor reads slot 4 as the DialogsList, slots 1 to 3 as the animation, image
        // and status text, and slot 0 as the root.
        sViewsWithIds.put(R.id.dialogsList, 4);
    }
    // views
    private final androidx.constraintlayout.widget.ConstraintLayout constraintLayout;
    private long mDirtyFlags = -1L;

    public ChatListBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // The count is 5: the root plus four views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));

    }
    private ChatListBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // One local field slot is used, slot 0, which tracks the hasChats LiveData registered in
        // executeBindings.
        super(bindingComponent, root, 1
            , (com.stfalcon.chatkit.dialogs.DialogsList) bindings[4]
            , (android.widget.ImageView) bindings[2]
            , (com.airbnb.lottie.LottieAnimationView) bindings[1]
            , (android.widget.TextView) bindings[3]
            );

        this.imageView.setTag(null);
        this.animationView.setTag(null);
        this.constraintLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.constraintLayout.setTag(null);
        this.statusText.setTag(null);

        setRootTag(root);

        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x4 lies inside the 0x7 mask that executeBindings tests, so the first pass always
            // sets the three visibilities, even when there is no view model.
            mDirtyFlags = 0x4L;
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
        // Local field 0 is the hasChats LiveData; no other slot is registered, so every other ID
        // returns false.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelChatHasChats((androidx.lifecycle.MutableLiveData<java.lang.Boolean>) _localFieldObj, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelChatHasChats(androidx.lifecycle.MutableLiveData<java.lang.Boolean> ViewModelChatHasChats, int fieldId) {
        // Field ID 0 reports a value change; setting 0x1 schedules the visibility update without
        // touching the view-model bit.
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }


    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (BR.viewModel == variableId) {
            setViewModel((MainViewModel) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setViewModel (MainViewModel ViewModel) {
        // The reference is stored before its bit is set, so the pass that the bit triggers reads
        // the new model.
        this.viewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        // Notifies property listeners, then asks the runtime for a rebind that runs
        // executeBindings.
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copying the flags and zeroing them under the lock means that a change arriving
            // during this pass sets fresh bits and triggers another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        ChatIO viewModelChat = null;
        int viewModelChatHasChatsViewGONEViewVISIBLE = 0;
        androidx.lifecycle.LiveData<java.lang.Boolean> viewModelChatHasChats = null;
        boolean viewModelChatHasChatsGetValue = false;
        MainViewModel viewModel = this.viewModel;


        // Any of bits 0x1, 0x2 or 0x4 recomputes the value, because all three feed the same three
        // views.
        if ((dirtyFlags & 0x7L) != 0) {



                // A null view model or a null chat leaves viewModelChatHasChats null.
                if (viewModel != null) {
                    // read viewModel.chat
                    viewModelChat = viewModel.getChat();
                }


                if (viewModelChat != null) {
                    // read viewModel.chat.hasChats
                    viewModelChatHasChats = viewModelChat.getHasChats();
                }
                // Registering slot 0 moves observation to the current LiveData, or drops it when
                // the LiveData is null, so later value changes reach onFieldChange.
                updateLiveDataRegistration(0, viewModelChatHasChats);


                // read viewModel.chat.hasChats.getValue()
                viewModelChatHasChatsGetValue = androidx.databinding.ViewDataBinding.safeUnbox(viewModelChatHasChats != null ? viewModelChatHasChats.getValue() : null);


            if ((dirtyFlags & 0x7L) != 0) {
                if(viewModelChatHasChatsGetValue) {
                        dirtyFlags |= 0x10L;
                }
                else {
                        dirtyFlags |= 0x8L;
                }
            }
            // safeUnbox maps a null LiveData or a null value to false. Example: true gives
            // View.GONE and hides the three views; false or null gives View.VISIBLE.
            if ((dirtyFlags & 0x7L) != 0) {

                        // read viewModel.chat.hasChats.getValue() ? View.GONE : View.VISIBLE
                        viewModelChatHasChatsViewGONEViewVISIBLE = ((viewModelChatHasChatsGetValue) ? (android.view.View.GONE) : (android.view.View.VISIBLE));
            }
        }
        // The same visibility goes to all three views, so the image, animation and status text
        // appear and disappear together.
        if ((dirtyFlags & 0x7L) != 0) {

            this.imageView.setVisibility(viewModelChatHasChatsViewGONEViewVISIBLE);
            this.animationView.setVisibility(viewModelChatHasChatsViewGONEViewVISIBLE);
            this.statusText.setVisibility(viewModelChatHasChatsViewGONEViewVISIBLE);
        }
    }
}
