// Stand-in for ChatKit (com.stfalcon.chatkit, which no registry serves): not its code.
// Messages newest first (MessagesList shows the first at the bottom). A message whose
// getImageUrl() is not null is shown as its picture through the ImageLoader, any other as a
// text bubble; the sender's own messages sit on the right in blue, others on the left in grey.
// Views are built in code.
package com.stfalcon.chatkit.messages;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.MessageContentType;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists message rows only: no day headers are inserted between messages from different dates, and
 * a row shows no sender avatar or time. ChatKit's adapter shows both by default.
 */
public class MessagesListAdapter<MESSAGE extends IMessage> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TEXT = 0, IMAGE = 1;
    private final String senderId;
    private final ImageLoader imageLoader;
    private final List<MESSAGE> items = new ArrayList<>();
    private OnMessageClickListener<MESSAGE> onMessageClickListener;
    private OnMessageLongClickListener<MESSAGE> onMessageLongClickListener;
    RecyclerView.LayoutManager layoutManager;

    public interface OnMessageClickListener<MESSAGE extends IMessage> {
        void onMessageClick(MESSAGE message);
    }

    public interface OnMessageLongClickListener<MESSAGE extends IMessage> {
        void onMessageLongClick(MESSAGE message);
    }

    public MessagesListAdapter(String senderId, ImageLoader imageLoader) {
        this.senderId = senderId;
        this.imageLoader = imageLoader;
    }

    public void addToStart(MESSAGE message, boolean scroll) {
        items.add(0, message);
        notifyItemInserted(0);
        if (scroll && layoutManager != null) layoutManager.scrollToPosition(0);
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void setOnMessageClickListener(OnMessageClickListener<MESSAGE> onMessageClickListener) {
        this.onMessageClickListener = onMessageClickListener;
    }

    public void setOnMessageLongClickListener(OnMessageLongClickListener<MESSAGE> onMessageLongClickListener) {
        this.onMessageLongClickListener = onMessageLongClickListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return imageUrl(items.get(position)) != null ? IMAGE : TEXT;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FrameLayout row = new FrameLayout(parent.getContext());
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int pad = dp(row, 8);
        row.setPadding(pad, pad / 2, pad, pad / 2);
        View content;
        if (viewType == IMAGE) {
            ImageView image = new ImageView(parent.getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            content = image;
            row.addView(content, new FrameLayout.LayoutParams(dp(row, 200), dp(row, 200)));
        } else {
            TextView text = new TextView(parent.getContext());
            text.setPadding(pad * 2, pad, pad * 2, pad);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            content = text;
            row.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return new RecyclerView.ViewHolder(row) {};
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MESSAGE message = items.get(position);
        boolean outgoing = senderId != null && message.getUser() != null && senderId.equals(message.getUser().getId());
        View content = ((ViewGroup) holder.itemView).getChildAt(0);
        ((FrameLayout.LayoutParams) content.getLayoutParams()).gravity = outgoing ? Gravity.END : Gravity.START;
        if (content instanceof ImageView) {
            if (imageLoader != null) imageLoader.loadImage((ImageView) content, imageUrl(message), null);
        } else {
            TextView text = (TextView) content;
            text.setText(message.getText());
            text.setBackgroundColor(outgoing ? Color.rgb(30, 136, 229) : Color.rgb(224, 224, 224));
            text.setTextColor(outgoing ? Color.WHITE : Color.rgb(33, 33, 33));
        }
        content.setOnClickListener(v -> {
            if (onMessageClickListener != null) onMessageClickListener.onMessageClick(message);
        });
        content.setOnLongClickListener(v -> {
            if (onMessageLongClickListener == null) return false;
            onMessageLongClickListener.onMessageLongClick(message);
            return true;
        });
    }

    private static String imageUrl(IMessage message) {
        return message instanceof MessageContentType.Image ? ((MessageContentType.Image) message).getImageUrl() : null;
    }

    private static int dp(View view, int dp) {
        return Math.round(dp * view.getResources().getDisplayMetrics().density);
    }
}
