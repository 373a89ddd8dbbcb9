/*
 * Maps nine layout resources and their root view tags to the binding classes that serve them.
 * getDataBinder turns a layout id into a local index from 1 to 9 through layoutIds, checks that
 * the view's tag is that layout's root tag, and builds the matching binding. getLayoutId goes the
 * other way, from a tag to a layout id, through tagLayoutIds. Both tables and the switch must list
 * the same layouts under the same numbers, or a lookup and its tag check will disagree.
 */
package uk.co.dalvebex.wild;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import uk.co.dalvebex.wild.binding.ChatBindingImpl;
import uk.co.dalvebex.wild.binding.ChatListBindingImpl;
import uk.co.dalvebex.wild.binding.FragmentInputBindingImpl;
import uk.co.dalvebex.wild.binding.FragmentSessionBindingImpl;
import uk.co.dalvebex.wild.binding.FrameBindingImpl;
import uk.co.dalvebex.wild.binding.LoginVerificationFragmentBindingImpl;
import uk.co.dalvebex.wild.binding.MainBindingImpl;
import uk.co.dalvebex.wild.binding.SearchingUsersBindingImpl;
import uk.co.dalvebex.wild.binding.TextItemBindingImpl;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Maps a layout resource id to the case number used in getDataBinder's switch.
   * SparseIntArray.get returns 0 for a key that was never put, so 0 means the layout is not bound
   * here.
   */
  private static final SparseIntArray layoutIds = new SparseIntArray(9);

  static {
    // Adding a layout takes an entry here, one in tagLayoutIds and a new case in getDataBinder;
    // the capacity of 9 matches these entries.
    layoutIds.put(R.layout.activity_main, 1);
    layoutIds.put(R.layout.chat, 2);
    layoutIds.put(R.layout.chatlist, 3);
    layoutIds.put(R.layout.chatroot, 4);
    layoutIds.put(R.layout.fragment_f_welcome, 5);
    layoutIds.put(R.layout.fragment_profile_list, 6);
    layoutIds.put(R.layout.fragment_session, 7);
    layoutIds.put(R.layout.login_fragment, 8);
    layoutIds.put(R.layout.login_verification_fragment, 9);
  }

  /**
   * The root tag of each bound layout, "layout/<name>_0", with its layout id.
   */
  private static final HashMap<String, Integer> tagLayoutIds = new HashMap<String, Integer>(9);

  static {
    tagLayoutIds.put("layout/activity_main_0", R.layout.activity_main);
    tagLayoutIds.put("layout/chat_0", R.layout.chat);
    tagLayoutIds.put("layout/chatlist_0", R.layout.chatlist);
    tagLayoutIds.put("layout/chatroot_0", R.layout.chatroot);
    tagLayoutIds.put("layout/fragment_f_welcome_0", R.layout.fragment_f_welcome);
    tagLayoutIds.put("layout/fragment_profile_list_0", R.layout.fragment_profile_list);
    tagLayoutIds.put("layout/fragment_session_0", R.layout.fragment_session);
    tagLayoutIds.put("layout/login_fragment_0", R.layout.login_fragment);
    tagLayoutIds.put("layout/login_verification_fragment_0", R.layout.login_verification_fragment);
  }

  /**
   * Names of the BR ids, indexed by id.
   */
  private static final String[] brNames = {"_all", "viewModel"};

  /**
   * Names the data binding library's base adapters mapper as the only dependency of this mapper;
   * each call builds a new list.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Returns null for a layout id missing from layoutIds. For a mapped id the view must carry a
   * tag: a missing tag throws RuntimeException, and any tag other than that layout's root tag
   * throws IllegalArgumentException. For example, R.layout.chat gives 2, so the tag must equal
   * "layout/chat_0" and a ChatBindingImpl is returned.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Binding class names do not always follow layout names: chatroot gives FrameBindingImpl and
      // login_fragment gives FragmentInputBindingImpl. Go by this switch when tracing a layout to
      // its class.
      switch(localizedLayoutId) {
        case  1: {
          if ("layout/activity_main_0".equals(tag)) {
            return new MainBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_main is invalid. Received: " + tag);
        }
        case  2: {
          if ("layout/chat_0".equals(tag)) {
            return new ChatBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for chat is invalid. Received: " + tag);
        }
        case  3: {
          if ("layout/chatlist_0".equals(tag)) {
            return new ChatListBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for chatlist is invalid. Received: " + tag);
        }
        case  4: {
          if ("layout/chatroot_0".equals(tag)) {
            return new FrameBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for chatroot is invalid. Received: " + tag);
        }
        case  5: {
          if ("layout/fragment_f_welcome_0".equals(tag)) {
            return new TextItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_f_welcome is invalid. Received: " + tag);
        }
        case  6: {
          if ("layout/fragment_profile_list_0".equals(tag)) {
            return new SearchingUsersBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_profile_list is invalid. Received: " + tag);
        }
        case  7: {
          if ("layout/fragment_session_0".equals(tag)) {
            return new FragmentSessionBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_session is invalid. Received: " + tag);
        }
        case  8: {
          if ("layout/login_fragment_0".equals(tag)) {
            return new FragmentInputBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for login_fragment is invalid. Received: " + tag);
        }
        case  9: {
          if ("layout/login_verification_fragment_0".equals(tag)) {
            return new LoginVerificationFragmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for login_verification_fragment is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  /**
   * Returns null for a null or empty array. Otherwise only the first view's tag is checked, and
   * only for a mapped layout; no case builds a binding here, so every path that does not throw
   * returns null.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  /**
   * 0 when the tag is not the root tag of a layout bound here.
   */
  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    Integer layoutId = tagLayoutIds.get(tag);
    // Returning 0 explicitly avoids unboxing a null Integer when the tag is not in the table.
    return layoutId == null ? 0 : layoutId;
  }

  /**
   * Id 0 gives "_all" and 1 gives "viewModel"; any other id, negatives included, gives null
   * instead of an array index exception.
   */
  @Override
  public String convertBrIdToString(int localId) {
    return localId >= 0 && localId < brNames.length ? brNames[localId] : null;
  }
}
