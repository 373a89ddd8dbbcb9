/*
 * Connects a MainViewModel to the session screen. Six LiveData fields (post-for label, title,
 * loading, session data, remaining time and banner) set texts, visibilities and the action button,
 * and a SessionClickListener sends action-button clicks to the view model. LiveData changes and
 * setViewModel OR bits into dirtyFlags under a lock and request a rebind; executeBindings takes
 * and clears them and recomputes only what each bit touches. Bits 0x1 to 0x20 stand for slots 0 to
 * 5 in that order, 0x40 for a new view model and 0x80 for full invalidation. Whether session data
 * is null decides the button text, several visibilities and the profile label.
 */
package uk.co.dalvebex.wild.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.button.MaterialButton;

import uk.co.dalvebex.wild.BR;
import uk.co.dalvebex.wild.R;
import uk.co.dalvebex.wild.Messaging.SessionImageBindingAdapterKt;
import uk.co.dalvebex.wild.firebase.Session;
import uk.co.dalvebex.wild.ui.login.MainViewModel;

public class FragmentSessionBindingImpl extends FragmentSessionBinding {
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  private static final SparseIntArray sViewsWithIds;
  static {
    sViewsWithIds = new SparseIntArray();
    // Seven views with ids but no expressions take slots 10 to 16 of the view array.
    sViewsWithIds.put(R.id.notificationCV, 10);
    sViewsWithIds.put(R.id.bannerCSL, 11);
    sViewsWithIds.put(R.id.tvBannerTitle, 12);
    sViewsWithIds.put(R.id.btnFix, 13);
    sViewsWithIds.put(R.id.btnDismiss, 14);
    sViewsWithIds.put(R.id.frameLayout, 15);
    sViewsWithIds.put(R.id.sessionToolbar, 16);
  }
  /**
   * Created on first need and reused on every rebind.
   */
  private SessionClickListener clickListener;
  /**
   * Starts with every bit set. The constructor's invalidateAll then narrows it to 0x80, which still
   * selects every branch.
   */
  private long dirtyFlags = -1L;

  public FragmentSessionBindingImpl(DataBindingComponent bindingComponent, View root) {
    // 17 is the view array size, covering slots 0 to 16.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 17, sIncludes, sViewsWithIds));
  }

  private FragmentSessionBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // 6 is the number of LiveData slots that onFieldChange serves. The view indices must line up
    // with FragmentSessionBinding's parameter order; for example, slot 0 goes to constraintLayout
    // and so to bannerLayout.
    super(bindingComponent, root, 6, (ConstraintLayout) bindings[11], (Button) bindings[14], (Button) bindings[13], (MaterialButton) bindings[2], (ConstraintLayout) bindings[15], (LottieAnimationView) bindings[1], (LottieAnimationView) bindings[8], (LottieAnimationView) bindings[9], (CardView) bindings[10], (ConstraintLayout) bindings[0], (Toolbar) bindings[16], (TextView) bindings[12], (TextView) bindings[4], (TextView) bindings[6], (TextView) bindings[5], (TextView) bindings[3], (TextView) bindings[7]);
    this.actionButton.setTag(null);
    this.profileAnimation.setTag(null);
    this.sessionAnimation.setTag(null);
    this.loadingAnimation.setTag(null);
    this.bannerLayout.setTag(null);
    this.notificationTitle.setTag(null);
    this.bannerTitle.setTag(null);
    this.profileNameText.setTag(null);
    this.notificationMessage.setTag(null);
    this.hintText.setTag(null);
    setRootTag(root);
    // Queues the first full bind with bit 0x80.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      dirtyFlags = 0x80L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      // Only the field's bits count here; the branch bits above 0xff live in executeBindings'
      // local copy and never show up.
      if (dirtyFlags != 0L)
        return true;
    }
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // Slot numbers match the first argument of each updateLiveDataRegistration call in
    // executeBindings; an unmatched slot returns false and triggers no rebind.
    switch (localFieldId) {
    case 0:
        return onChangeViewModelPostForLabel((androidx.lifecycle.MutableLiveData<String>) object, fieldId);
    case 1:
        return onChangeViewModelTitle((androidx.lifecycle.MutableLiveData<String>) object, fieldId);
    case 2:
        return onChangeViewModelLoading((androidx.lifecycle.MutableLiveData<Boolean>) object, fieldId);
    case 3:
        return onChangeViewModelSessionData((androidx.lifecycle.MutableLiveData<Session>) object, fieldId);
    case 4:
        return onChangeViewModelRemainingTime((androidx.lifecycle.MutableLiveData<String>) object, fieldId);
    case 5:
        return onChangeViewModelBanner((androidx.lifecycle.MutableLiveData<String>) object, fieldId);
    }
    return false;
  }

  private boolean onChangeViewModelPostForLabel(androidx.lifecycle.MutableLiveData<String> ViewModelPostForLabel, int fieldId) {
    // LiveData changes arrive with fieldId 0. Each handler sets its own bit, 0x1 through 0x20, and
    // returns true to request a rebind.
    if (fieldId == 0) {
      synchronized(this) {
        dirtyFlags |= 0x1L;
      }
      return true;
    }
    return false;
  }

  private boolean onChangeViewModelTitle(androidx.lifecycle.MutableLiveData<String> ViewModelTitle, int fieldId) {
    if (fieldId == 0) {
      synchronized(this) {
        dirtyFlags |= 0x2L;
      }
      return true;
    }
    return false;
  }

  private boolean onChangeViewModelLoading(androidx.lifecycle.MutableLiveData<Boolean> ViewModelLoading, int fieldId) {
    if (fieldId == 0) {
      synchronized(this) {
        dirtyFlags |= 0x4L;
      }
      return true;
    }
    return false;
  }

  private boolean onChangeViewModelSessionData(androidx.lifecycle.MutableLiveData<Session> ViewModelSessionData, int fieldId) {
    if (fieldId == 0) {
      synchronized(this) {
        dirtyFlags |= 0x8L;
      }
      return true;
    }
    return false;
  }

  private boolean onChangeViewModelRemainingTime(androidx.lifecycle.MutableLiveData<String> ViewModelRemainingTime, int fieldId) {
    if (fieldId == 0) {
      synchronized(this) {
        dirtyFlags |= 0x10L;
      }
      return true;
    }
    return false;
  }

  private boolean onChangeViewModelBanner(androidx.lifecycle.MutableLiveData<String> ViewModelBanner, int fieldId) {
    if (fieldId == 0) {
      synchronized(this) {
        dirtyFlags |= 0x20L;
      }
      return true;
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
    // Only BR.viewModel belongs to this layout; any other id returns false without being applied.
    if (BR.viewModel == variableId) {
      setViewModel((MainViewModel) variable);
      return true;
    }
    return false;
  }

  @Override
  public void setViewModel(MainViewModel ViewModel) {
    this.viewModel = ViewModel;
    synchronized(this) {
      // 0x40 is part of every mask in executeBindings, so a new view model redoes every read,
      // registration and view update.
      dirtyFlags |= 0x40L;
    }
    notifyPropertyChanged(1);
    // The rebind is only requested here; the views change when executeBindings runs.
    super.requestRebind();
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    // Bits are copied and cleared under one lock, so changes during the pass set fresh bits for
    // the next one.
    synchronized(this) {
      dirtyFlags = this.dirtyFlags;
      this.dirtyFlags = 0;
    }
    java.lang.String viewModelTitleGetValue = null;
    java.lang.String viewModelRemainingTimeGetValue = null;
    java.lang.String profileNameTextValue = null;
    java.lang.String viewModelBannerGetValue = null;
    java.lang.String actionButtonAndroidStringTakeASelfieActionButtonAndroidStringEndSession = null;
    boolean viewModelSessionDataGetValueNull = false;
    int viewModelSessionDataGetValueNullViewGONEViewVISIBLE = 0;
    int viewModelSessionDataGetValueNullViewINVISIBLEViewVISIBLE = 0;
    int viewModelLoadingGetValueViewINVISIBLEViewVISIBLE = 0;
    boolean notViewModelLoadingGetValue = false;
    SessionClickListener viewModelOnTakeSelfieClick = null;
    androidx.lifecycle.MutableLiveData<Session> viewModelSessionData = null;
    androidx.lifecycle.MutableLiveData<java.lang.Boolean> viewModelLoading = null;
    MainViewModel viewModel = this.viewModel;

    // 0xff covers all eight change bits; the blocks below test subsets, and each subset includes
    // 0x40 and 0x80.
    if ((dirtyFlags & 0xffL) != 0) {

        // 0xc2 means a title change (0x2) affects only the notification title.
        if ((dirtyFlags & 0xc2L) != 0) {
            androidx.lifecycle.MutableLiveData<java.lang.String> viewModelTitle = null;

            if (viewModel != null) {
              // read viewModel.title
              viewModelTitle = viewModel.getTitle();
            }
            updateLiveDataRegistration(1, viewModelTitle);

            if (viewModelTitle != null) {
              // read viewModel.title.getValue()
              viewModelTitleGetValue = viewModelTitle.getValue();
            }
        }
        // The loading LiveData is fetched for its own bit (0x4) and for session changes (0x8),
        // because the image adapter below needs the LiveData object; its value is read only under
        // 0xc4.
        if ((dirtyFlags & 0xccL) != 0) {
          if (viewModel != null) {
            // read viewModel.loading
            viewModelLoading = viewModel.getLoading();
          }
          updateLiveDataRegistration(2, viewModelLoading);

          if ((dirtyFlags & 0xc4L) != 0) {
            // read viewModel.loading.getValue()
            boolean viewModelLoadingGetValue = safeUnbox(viewModelLoading != null ? viewModelLoading.getValue() : null);
            // The branch bits set here and below are all above 0xff and go only into the local
            // copy, so they vanish after this pass.
            if(viewModelLoadingGetValue) {
                dirtyFlags |= 0x2000L;
            }
            else {
                dirtyFlags |= 0x1000L;
            }

            // read viewModel.loading.getValue() ? View.INVISIBLE : View.VISIBLE
            viewModelLoadingGetValueViewINVISIBLEViewVISIBLE = viewModelLoadingGetValue ? View.INVISIBLE : View.VISIBLE;
            // read !viewModel.loading.getValue()
            notViewModelLoadingGetValue = safeUnbox(!viewModelLoadingGetValue);
          }
        }
        if ((dirtyFlags & 0xc0L) != 0) {

            if (viewModel != null) {
              // read viewModel::onTakeSelfieClick
              if (clickListener == null) {clickListener = new SessionClickListener(); }
              viewModelOnTakeSelfieClick = clickListener.setValue(viewModel);
            }
        }
        // 0xcd fetches the session LiveData for postForLabel (0x1), loading (0x4), session (0x8),
        // view model or invalidation; the null test inside skips the loading-only case.
        if ((dirtyFlags & 0xcdL) != 0) {

            if (viewModel != null) {
              // read viewModel.SessionData
              viewModelSessionData = viewModel.getSessionData();
            }
            updateLiveDataRegistration(3, viewModelSessionData);

            if ((dirtyFlags & 0xc9L) != 0) {
              // read viewModel.SessionData.getValue() == null
              viewModelSessionDataGetValueNull = (viewModelSessionData != null ? viewModelSessionData.getValue() : null) == null;

              if ((dirtyFlags & 0xc8L) != 0) {
                if(viewModelSessionDataGetValueNull) {
                    dirtyFlags |= 0x200L;
                    dirtyFlags |= 0x800L;
                    dirtyFlags |= 0x20000L;
                }
                else {
                    dirtyFlags |= 0x100L;
                    dirtyFlags |= 0x400L;
                    dirtyFlags |= 0x10000L;
                }
              }
              if ((dirtyFlags & 0xc9L) != 0) {
                if(viewModelSessionDataGetValueNull) {
                    // 0x8000 marks the no-session case, and it alone decides whether postForLabel
                    // is read below.
                    dirtyFlags |= 0x8000L;
                }
                else {
                    dirtyFlags |= 0x4000L;
                }
              }
              // With no session, notificationMessage becomes INVISIBLE, both animations and the
              // hint GONE, and the button reads TakeASelfie. With a session all four views are
              // VISIBLE and the button reads EndSession.
              if ((dirtyFlags & 0xc8L) != 0) {
                // read viewModel.SessionData.getValue() == null ? View.INVISIBLE : View.VISIBLE
                viewModelSessionDataGetValueNullViewINVISIBLEViewVISIBLE = viewModelSessionDataGetValueNull ? View.INVISIBLE : View.VISIBLE;
                if(viewModelSessionDataGetValueNull) {
                    // read @string/TakeASelfie
                    actionButtonAndroidStringTakeASelfieActionButtonAndroidStringEndSession = actionButton.getResources().getString(R.string.TakeASelfie);
                }
                else {
                    // read @string/EndSession
                    actionButtonAndroidStringTakeASelfieActionButtonAndroidStringEndSession = actionButton.getResources().getString(R.string.EndSession);
                }
                // read viewModel.SessionData.getValue() == null ? View.GONE : View.VISIBLE
                viewModelSessionDataGetValueNullViewGONEViewVISIBLE = viewModelSessionDataGetValueNull ? View.GONE : View.VISIBLE;
              }
            }
        }
        // 0xd0 means a remaining-time change (0x10) feeds only the text of notificationMessage.
        if ((dirtyFlags & 0xd0L) != 0) {
            androidx.lifecycle.MutableLiveData<java.lang.String> viewModelRemainingTime = null;

            if (viewModel != null) {
              // read viewModel.remainingTime
              viewModelRemainingTime = viewModel.getRemainingTime();
            }
            updateLiveDataRegistration(4, viewModelRemainingTime);

            if (viewModelRemainingTime != null) {
              // read viewModel.remainingTime.getValue()
              viewModelRemainingTimeGetValue = viewModelRemainingTime.getValue();
            }
        }
        // 0xe0 means a banner change (0x20) feeds only bannerTitle.
        if ((dirtyFlags & 0xe0L) != 0) {
            androidx.lifecycle.MutableLiveData<java.lang.String> viewModelBanner = null;

            if (viewModel != null) {
              // read viewModel.banner
              viewModelBanner = viewModel.getBanner();
            }
            updateLiveDataRegistration(5, viewModelBanner);

            if (viewModelBanner != null) {
              // read viewModel.banner.getValue()
              viewModelBannerGetValue = viewModelBanner.getValue();
            }
        }
    }

    // Slot 0 is registered only here, so postForLabel is observed only after a pass that found no
    // session; its value seeds profileNameTextValue.
    if ((dirtyFlags & 0x8000L) != 0) {
            androidx.lifecycle.MutableLiveData<java.lang.String> viewModelPostForLabel = null;

            if (viewModel != null) {
              // read viewModel.postForLabel
              viewModelPostForLabel = viewModel.getPostForLabel();
            }
            updateLiveDataRegistration(0, viewModelPostForLabel);

            if (viewModelPostForLabel != null) {
              // read viewModel.postForLabel.getValue()
              profileNameTextValue = viewModelPostForLabel.getValue();
            }
    }
    if ((dirtyFlags & 0xc9L) != 0) {
          // without a session the label comes from viewModel.postForLabel, otherwise @string/your_profile
          if (!viewModelSessionDataGetValueNull) {
              // With a session the label becomes your_profile even if postForLabel just changed
              // (0x1), since 0xc9 reruns this check for that bit too.
              profileNameTextValue = profileNameText.getResources().getString(R.string.your_profile);
          }
    }

    if ((dirtyFlags & 0xc4L) != 0) {
      // The button is enabled only when loading is false or null.
      this.actionButton.setEnabled(notViewModelLoadingGetValue);
      this.actionButton.setVisibility(viewModelLoadingGetValueViewINVISIBLEViewVISIBLE);
      this.profileNameText.setVisibility(viewModelLoadingGetValueViewINVISIBLEViewVISIBLE);
    }
    if ((dirtyFlags & 0xc0L) != 0) {
      // The listener is null for a null view model, which removes the click listener.
      this.actionButton.setOnClickListener(viewModelOnTakeSelfieClick);
    }
    if ((dirtyFlags & 0xc8L) != 0) {
      // TextViewBindingAdapter.setText skips the update when the text is unchanged.
      TextViewBindingAdapter.setText(this.actionButton, actionButtonAndroidStringTakeASelfieActionButtonAndroidStringEndSession);
      this.sessionAnimation.setVisibility(viewModelSessionDataGetValueNullViewGONEViewVISIBLE);
      this.loadingAnimation.setVisibility(viewModelSessionDataGetValueNullViewGONEViewVISIBLE);
      this.notificationMessage.setVisibility(viewModelSessionDataGetValueNullViewINVISIBLEViewVISIBLE);
      this.hintText.setVisibility(viewModelSessionDataGetValueNullViewGONEViewVISIBLE);
    }
    // 0xc8 lies inside both 0xcc and 0xcd, so both LiveData locals were fetched whenever this
    // block runs. Either one is null only when the view model or its getter gives null.
    if ((dirtyFlags & 0xc8L) != 0) {
      // The adapter receives the LiveData objects themselves, not their values. It reruns when
      // the session changes; loading, which the adapter sets itself, does not rerun it.
      SessionImageBindingAdapterKt.bindSessionImage(this.profileAnimation, viewModelSessionData, viewModelLoading);
    }
    if ((dirtyFlags & 0xc2L) != 0) {
      TextViewBindingAdapter.setText(this.notificationTitle, viewModelTitleGetValue);
    }
    if ((dirtyFlags & 0xe0L) != 0) {
      TextViewBindingAdapter.setText(this.bannerTitle, viewModelBannerGetValue);
    }
    if ((dirtyFlags & 0xc9L) != 0) {
      TextViewBindingAdapter.setText(this.profileNameText, profileNameTextValue);
    }
    if ((dirtyFlags & 0xd0L) != 0) {
      TextViewBindingAdapter.setText(this.notificationMessage, viewModelRemainingTimeGetValue);
    }
  }
  // Listener Stub Implementations
  public static class SessionClickListener implements android.view.View.OnClickListener{
    private MainViewModel value;
    public SessionClickListener setValue(MainViewModel value) {
      this.value = value;
      // A null view model returns null, so binding clears the listener rather than attaching a
      // stub with no target.
      return value == null ? null : this;
    }
    @Override
    public void onClick(android.view.View view) {
      // Forwards the click to the view model stored by the latest setValue.
      this.value.onTakeSelfieClick(view);
    }
  }
}
