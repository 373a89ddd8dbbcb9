/*
 * Binds the main screen's title text view to three LiveData values from MainViewModel:
 * bannerVisible sets its visibility, title sets its text and label sets whether it is clickable.
 * Each source owns a dirty bit (0x1 banner, 0x2 title, 0x4 label), a new view model sets 0x8 and
 * invalidateAll sets 0x10. executeBindings reads and clears the bits under the lock, recomputes
 * only the values whose mask is hit, then writes the matching view properties. onFieldChange turns
 * change notices from the three LiveData registration slots into those bits.
 */
package uk.co.dalvebex.wild.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;

import uk.co.dalvebex.wild.BR;
import uk.co.dalvebex.wild.R;
import uk.co.dalvebex.wild.ui.login.MainViewModel;

public class MainBindingImpl extends MainBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Slots 2 to 5 come from this table; slot 0 is the coordinator and slot 1 the title.
        sViewsWithIds.put(R.id.viewPager, 2);
        sViewsWithIds.put(R.id.MainTabLayout, 3);
        sViewsWithIds.put(R.id.appbar, 4);
        sViewsWithIds.put(R.id.toolbar, 5);
    }
    /**
     * Starting at -1 marks every bit dirty until the constructor's invalidateAll call narrows it to
     * 0x10.
     */
    private long mDirtyFlags = -1L;

    public MainBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // The count is 6: the coordinator, the title and the four mapped views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));

    }
    private MainBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Three local field slots are used: 0 for bannerVisible, 1 for title and 2 for label,
        // matching the indexes used in executeBindings and onFieldChange.
        super(bindingComponent, root, 3
            , (com.google.android.material.tabs.TabLayout) bindings[3]
            , (com.google.android.material.appbar.AppBarLayout) bindings[4]
            , (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0]
            , (androidx.appcompat.widget.Toolbar) bindings[5]
            , (android.widget.TextView) bindings[1]
            , (androidx.viewpager.widget.ViewPager) bindings[2]
            );

        this.coordinatorLayout.setTag(null);
        this.title.setTag(null);

        setRootTag(root);

        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x10 is in all three masks (0x19, 0x1a and 0x1c), so a full invalidation refreshes
            // the visibility, the text and the clickability.
            mDirtyFlags = 0x10L;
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
        // The slot number selects the handler, so it must agree with the index passed to
        // updateLiveDataRegistration for that LiveData.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelBannerVisible((androidx.lifecycle.MutableLiveData<java.lang.Boolean>) _localFieldObj, fieldId);
            case 1 :
                return onChangeViewModelTitle((androidx.lifecycle.MutableLiveData<java.lang.String>) _localFieldObj, fieldId);
            case 2 :
                return onChangeViewModelLabel((androidx.lifecycle.MutableLiveData<java.lang.String>) _localFieldObj, fieldId);
        }
        return false;
    }
    /**
     * A label change sets 0x4, which only mask 0x1c contains, so only clickability is recomputed.
     */
    private boolean onChangeViewModelLabel(androidx.lifecycle.MutableLiveData<java.lang.String> ViewModelLabel, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x4L;
                }
                return true;
            }
        }
        return false;
    }
    /**
     * A title change sets 0x2, which reaches only the text update through mask 0x1a.
     */
    private boolean onChangeViewModelTitle(androidx.lifecycle.MutableLiveData<java.lang.String> ViewModelTitle, int fieldId) {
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
    /**
     * A banner change sets 0x1, which reaches only the visibility update through mask 0x19.
     */
    private boolean onChangeViewModelBannerVisible(androidx.lifecycle.MutableLiveData<java.lang.Boolean> ViewModelBannerVisible, int fieldId) {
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
        // Any variable ID other than viewModel is rejected with false.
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
            // 0x8 is in every mask, so a new model refreshes all three properties and re-registers
            // all three LiveData slots.
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The flags are copied and cleared under the lock, so a notice arriving mid-pass sets
            // new bits and requests another pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String viewModelTitleGetValue = null;
        int viewModelBannerVisibleViewVISIBLEViewGONE = 0;
        boolean viewModelLabelNonNull = false;
        MainViewModel viewModel = this.viewModel;

        // 0x1f covers all five bits; when none is set, no LiveData is read.
        if ((dirtyFlags & 0x1fL) != 0) {

            if ((dirtyFlags & 0x19L) != 0) {
                androidx.lifecycle.LiveData<java.lang.Boolean> viewModelBannerVisible = null;
                if (viewModel != null) {
                    // read viewModel.bannerVisible
                    viewModelBannerVisible = viewModel.getBannerVisible();
                }
                // Registration moves slot 0 to the current bannerVisible LiveData, or drops it
                // when there is no model.
                updateLiveDataRegistration(0, viewModelBannerVisible);

                // read viewModel.bannerVisible.getValue()
                boolean viewModelBannerVisibleGetValue = androidx.databinding.ViewDataBinding.safeUnbox(viewModelBannerVisible != null ? viewModelBannerVisible.getValue() : null);
                // A null model, LiveData or value unboxes to false, so the title stays GONE until
                // bannerVisible holds true, which gives VISIBLE.
                if(viewModelBannerVisibleGetValue) {
                        dirtyFlags |= 0x40L;
                }
                else {
                        dirtyFlags |= 0x20L;
                }

                // read viewModel.bannerVisible.getValue() ? View.VISIBLE : View.GONE
                viewModelBannerVisibleViewVISIBLEViewGONE = ((viewModelBannerVisibleGetValue) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            }
            if ((dirtyFlags & 0x1aL) != 0) {
                androidx.lifecycle.LiveData<java.lang.String> viewModelTitle = null;
                if (viewModel != null) {
                    // read viewModel.title
                    viewModelTitle = viewModel.getTitle();
                }
                // Slot 1 follows the title LiveData; with no model the text value stays null.
                updateLiveDataRegistration(1, viewModelTitle);

                if (viewModelTitle != null) {
                    // read viewModel.title.getValue()
                    viewModelTitleGetValue = viewModelTitle.getValue();
                }
            }
            // The title is clickable exactly when label holds a non-null value; with no model, or
            // a null label, it is not clickable.
            if ((dirtyFlags & 0x1cL) != 0) {
                androidx.lifecycle.LiveData<java.lang.String> viewModelLabel = null;
                java.lang.String viewModelLabelGetValue = null;
                if (viewModel != null) {
                    // read viewModel.label
                    viewModelLabel = viewModel.getLabel();
                }
                // Slot 2 follows the label LiveData, so label changes arrive as 0x4.
                updateLiveDataRegistration(2, viewModelLabel);

                if (viewModelLabel != null) {
                    // read viewModel.label.getValue()
                    viewModelLabelGetValue = viewModelLabel.getValue();
                }
                // read viewModel.label.getValue() != null
                viewModelLabelNonNull = viewModelLabelGetValue != null;
            }
        }
        // The writes use the same masks as the reads, so each property is set only when one of its
        // inputs changed.
        if ((dirtyFlags & 0x1cL) != 0) {

            this.title.setClickable(viewModelLabelNonNull);
        }
        if ((dirtyFlags & 0x1aL) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.title, viewModelTitleGetValue);
        }
        if ((dirtyFlags & 0x19L) != 0) {

            this.title.setVisibility(viewModelBannerVisibleViewVISIBLEViewGONE);
        }
    }
}
