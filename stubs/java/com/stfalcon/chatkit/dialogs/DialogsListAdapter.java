// Stand-in for ChatKit (com.stfalcon.chatkit, which no registry serves): not its code.
// Rows are inflated from the layout given and bound by a holder of the class given, made through
// its (View) constructor. DialogViewHolder fills the views of that layout found by ChatKit's id
// names (dialogAvatar, dialogName, dialogLastMessage, dialogDate, dialogUnreadBubble), where the
// layout has them. A tap or long press on a row goes to the dialog listeners.
package com.stfalcon.chatkit.dialogs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IDialog;
import com.stfalcon.chatkit.commons.models.IMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Keeps dialogs in the order they were added and binds each through the holder it creates.
 * updateDialogWithMessage changes the matched row in place and leaves it where it is, whereas
 * ChatKit's adapter also swaps that dialog to the top of the list.
 */
public class DialogsListAdapter<DIALOG extends IDialog>
        extends RecyclerView.Adapter<DialogsListAdapter.BaseDialogViewHolder> {
    private final int itemLayoutId;
    private final Class<? extends BaseDialogViewHolder> holderClass;
    private final ImageLoader imageLoader;
    private final List<DIALOG> items = new ArrayList<>();
    private OnDialogClickListener<DIALOG> onDialogClickListener;
    private OnDialogLongClickListener<DIALOG> onDialogLongClickListener;

    public interface OnDialogClickListener<DIALOG extends IDialog> {
        void onDialogClick(DIALOG dialog);
    }

    public interface OnDialogLongClickListener<DIALOG extends IDialog> {
        void onDialogLongClick(DIALOG dialog);
    }

    public DialogsListAdapter(int itemLayoutId, Class<? extends BaseDialogViewHolder> holderClass, ImageLoader imageLoader) {
        this.itemLayoutId = itemLayoutId;
        this.holderClass = holderClass;
        this.imageLoader = imageLoader;
    }

    public void addItem(DIALOG dialog) {
        items.add(dialog);
        notifyItemInserted(items.size() - 1);
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /** Sets the last message of the dialog with this id; false when no such dialog is listed. */
    @SuppressWarnings("unchecked")
    public boolean updateDialogWithMessage(String dialogId, IMessage message) {
        for (int i = 0; i < items.size(); i++) {
            DIALOG dialog = items.get(i);
            if (dialog.getId() != null && dialog.getId().equals(dialogId)) {
                dialog.setLastMessage(message);
                notifyItemChanged(i);
                return true;
            }
        }
        return false;
    }

    public void setOnDialogClickListener(OnDialogClickListener<DIALOG> onDialogClickListener) {
        this.onDialogClickListener = onDialogClickListener;
    }

    public void setOnDialogLongClickListener(OnDialogLongClickListener<DIALOG> onDialogLongClickListener) {
        this.onDialogLongClickListener = onDialogLongClickListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public BaseDialogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false);
        BaseDialogViewHolder holder;
        try {
            holder = holderClass.getConstructor(View.class).newInstance(view);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + holderClass.getName() + "(View)", e);
        }
        holder.imageLoader = imageLoader;
        return holder;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(BaseDialogViewHolder holder, int position) {
        DIALOG dialog = items.get(position);
        holder.onBind(dialog);
        holder.itemView.setOnClickListener(v -> {
            if (onDialogClickListener != null) onDialogClickListener.onDialogClick(dialog);
        });
        holder.itemView.setOnLongClickListener(v -> {
            if (onDialogLongClickListener == null) return false;
            onDialogLongClickListener.onDialogLongClick(dialog);
            return true;
        });
    }

    public abstract static class BaseDialogViewHolder<DIALOG extends IDialog> extends RecyclerView.ViewHolder {
        protected ImageLoader imageLoader;

        public BaseDialogViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void onBind(DIALOG dialog);
    }

    public static class DialogViewHolder<DIALOG extends IDialog> extends BaseDialogViewHolder<DIALOG> {
        public DialogViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void onBind(DIALOG dialog) {
            IMessage last = dialog.getLastMessage();
            TextView name = find("dialogName"), text = find("dialogLastMessage"), date = find("dialogDate");
            TextView unread = find("dialogUnreadBubble");
            ImageView avatar = find("dialogAvatar");
            if (name != null) name.setText(dialog.getDialogName());
            if (text != null) text.setText(last == null ? "" : last.getText());
            if (date != null) {
                date.setText(last == null || last.getCreatedAt() == null ? ""
                        : new SimpleDateFormat("HH:mm", Locale.getDefault()).format(last.getCreatedAt()));
            }
            if (unread != null) {
                unread.setText(String.valueOf(dialog.getUnreadCount()));
                unread.setVisibility(dialog.getUnreadCount() > 0 ? View.VISIBLE : View.GONE);
            }
            if (avatar != null && imageLoader != null) imageLoader.loadImage(avatar, dialog.getDialogPhoto(), null);
        }

        @SuppressWarnings("unchecked")
        private <V extends View> V find(String idName) {
            int id = itemView.getResources().getIdentifier(idName, "id", itemView.getContext().getPackageName());
            return id == 0 ? null : (V) itemView.findViewById(id);
        }
    }
}
