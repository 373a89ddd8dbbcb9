/*
 * Binds the user-search screen to MainViewModel. The loadingIndicator ObservableBoolean selects
 * the title and subtitle strings, and the isSubscribed LiveData decides whether the hint text
 * shows. Bits 0x1 and 0x2 mark changes to those two sources, 0x4 a new view model and 0x8
 * invalidateAll. executeBindings copies and clears the bits, recomputes a value only when its mask
 * is hit (0xd for the texts, 0xe for the hint) and writes just those views. The observable is
 * registered with updateRegistration and the LiveData with updateLiveDataRegistration, and both
 * report changes through onFieldChange.
 */
package uk.co.dalvebex.wild.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;

import uk.co.dalvebex.wild.BR;
import uk.co.dalvebex.wild.R;
import uk.co.dalvebex.wild.ui.login.MainViewModel;

public class SearchingUsersBindingImpl extends SearchingUsersBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Slots 4 to 8 come from this table; slots 1 to 3 are the hint, title and subtitle, and
        // slot 0 is the root.
        sViewsWithIds.put(R.id.frameLayout2, 4);
        sViewsWithIds.put(R.id.searchingUsersLayout, 5);
        sViewsWithIds.put(R.id.searchingUsers, 6);
        sViewsWithIds.put(R.id.recyclist, 7);
        sViewsWithIds.put(R.id.ratecard, 8);
    }
    // views
    private final androidx.constraintlayout.widget.ConstraintLayout constraintLayout;
    private long mDirtyFlags = -1L;

    public SearchingUsersBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // The count is 9: the root, the three text views and the five mapped views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));

    }
    private SearchingUsersBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Two local field slots are used: 0 for loadingIndicator and 1 for isSubscribed.
        super(bindingComponent, root, 2
            , (android.widget.FrameLayout) bindings[4]
            , (android.widget.RelativeLayout) bindings[8]
            , (androidx.recyclerview.widget.RecyclerView) bindings[7]
            , (com.airbnb.lottie.LottieAnimationView) bindings[6]
            , (android.widget.RelativeLayout) bindings[5]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[1]
            );

        this.constraintLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.constraintLayout.setTag(null);
        this.titleText.setTag(null);
        this.subtitleText.setTag(null);
        this.hintText.setTag(null);

        setRootTag(root);

        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x8 is in both masks, 0xd and 0xe, so the first pass sets the texts and the hint
            // visibility.
            mDirtyFlags = 0x8L;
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
        // Slot 0 holds an ObservableBoolean and slot 1 a LiveData, so these casts depend on the
        // indexes used when registering in executeBindings.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelLoadingIndicator((androidx.databinding.ObservableBoolean) _localFieldObj, fieldId);
            case 1 :
                return onChangeViewModelVisible((androidx.lifecycle.MutableLiveData<java.lang.Boolean>) _localFieldObj, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelLoadingIndicator(androidx.databinding.ObservableBoolean ViewModelLoadingIndicator, int fieldId) {
        // Field ID 0 is the only notice accepted; setting 0x1 refreshes only the title and
        // subtitle.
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
    private boolean onChangeViewModelVisible(androidx.lifecycle.MutableLiveData<java.lang.Boolean> ViewModelVisible, int fieldId) {
        // Setting 0x2 refreshes only the hint visibility.
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x2L;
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
        this.viewModel = ViewModel;
        synchronized(this) {
            // 0x4 lies in both masks, so replacing the model recomputes every bound value and
            // re-registers both sources.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The flags are copied and cleared under the lock, so changes arriving during the pass
            // set new bits for a later pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String viewModelLoadingIndicatorTitle = null;
        java.lang.String viewModelLoadingIndicatorSubtitle = null;
        int viewModelIsSubscribedViewViewGONEViewVISIBLE = 0;
        MainViewModel viewModel = this.viewModel;

        if ((dirtyFlags & 0xfL) != 0) {

            if ((dirtyFlags & 0xdL) != 0) {
                androidx.databinding.ObservableBoolean viewModelLoadingIndicator = null;
                boolean viewModelLoadingIndicatorGetValue = false;

                if (viewModel != null) {
                    // read viewModel.loadingIndicator
                    viewModelLoadingIndicator = viewModel.getLoadingIndicator();
                }
                // ObservableBoolean is registered with updateRegistration rather than the LiveData
                // variant; passing null when there is no model drops the old subscription.
                updateRegistration(0, viewModelLoadingIndicator);


                if (viewModelLoadingIndicator != null) {
                    // read viewModel.loadingIndicator.get()
                    viewModelLoadingIndicatorGetValue = viewModelLoadingIndicator.get();
                }
                // With no model or no indicator the flag stays false. Example: true gives the
                // location-error title and subtitle; false gives the no-one-here title and the
                // we-will-let-you-know subtitle.
                if(viewModelLoadingIndicatorGetValue) {
                        dirtyFlags |= 0x20L;
                        dirtyFlags |= 0x80L;
                }
                else {
                        dirtyFlags |= 0x10L;
                        dirtyFlags |= 0x40L;
                }

                // read viewModel.loadingIndicator.get() ? @string/locationError : @string/searchingUsersWeWillLetYouKnow
                viewModelLoadingIndicatorSubtitle = ((viewModelLoadingIndicatorGetValue) ? (subtitleText.getResources().getString(R.string.locationError)) : (subtitleText.getResources().getString(R.string.searchingUsersWeWillLetYouKnow)));
                // read viewModel.loadingIndicator.get() ? @string/LocationErrorTitle : @string/there_s_no_one_here_right_now
                viewModelLoadingIndicatorTitle = ((viewModelLoadingIndicatorGetValue) ? (titleText.getResources().getString(R.string.LocationErrorTitle)) : (titleText.getResources().getString(R.string.there_s_no_one_here_right_now)));
            }

            if ((dirtyFlags & 0xeL) != 0) {
                androidx.lifecycle.LiveData<java.lang.Boolean> viewModelIsSubscribed = null;

                if (viewModel != null) {
                    // read viewModel.isSubscribed
                    viewModelIsSubscribed = viewModel.isSubscribed();
                }
                // Slot 1 follows the isSubscribed LiveData, so its changes arrive as 0x2.
                updateLiveDataRegistration(1, viewModelIsSubscribed);


                // read viewModel.isSubscribed.getValue()
                boolean viewModelIsSubscribedGetValue = androidx.databinding.ViewDataBinding.safeUnbox(viewModelIsSubscribed != null ? viewModelIsSubscribed.getValue() : null);

                // A null model, LiveData or value counts as false, which leaves the hint VISIBLE;
                // true hides it with GONE.
                if(viewModelIsSubscribedGetValue) {
                        dirtyFlags |= 0x200L;
                }
                else {
                        dirtyFlags |= 0x100L;
                }

                // read viewModel.isSubscribed.getValue() ? View.GONE : View.VISIBLE
                viewModelIsSubscribedViewViewGONEViewVISIBLE = ((viewModelIsSubscribedGetValue) ? (android.view.View.GONE) : (android.view.View.VISIBLE));
            }
        }
        // Both texts are written together because one boolean selects both strings.
        if ((dirtyFlags & 0xdL) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.titleText, viewModelLoadingIndicatorTitle);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.subtitleText, viewModelLoadingIndicatorSubtitle);
        }
        if ((dirtyFlags & 0xeL) != 0) {

            this.hintText.setVisibility(viewModelIsSubscribedViewViewGONEViewVISIBLE);
        }
    }
}
