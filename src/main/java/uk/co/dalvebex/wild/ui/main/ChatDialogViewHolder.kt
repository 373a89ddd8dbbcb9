/*
 * Binds a chat row with chatkit's default binding, then makes the avatar open a full-screen popup
 * that shows the dialog's photo at a larger size; tapping the popup's overlay closes it.
 */
package uk.co.dalvebex.wild.ui.main

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import com.bumptech.glide.Glide
import com.bumptech.glide.signature.MediaStoreSignature
import com.stfalcon.chatkit.dialogs.DialogsListAdapter
import org.joda.time.DateTime
import uk.co.dalvebex.wild.MyApp
import uk.co.dalvebex.wild.R

class ChatDialogViewHolder(itemView: View) : DialogsListAdapter.DialogViewHolder<ChatDialog>(itemView) {
    override fun onBind(dialog: ChatDialog) {
        super.onBind(dialog)
        val avatar = itemView.findViewById<ImageView>(R.id.dialogAvatar)
        avatar.setOnClickListener {
            val inflater = MyApp.appContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
            ) as LayoutInflater
            val view = inflater.inflate(R.layout.popup_avatar_preview, null)
            val parent = itemView.parent as View
            val width: Int = (parent.width) / 8
            // Full screen and focusable, so the popup takes touch input until it is dismissed.
            val popup = PopupWindow(
                view,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                true
            )
            val overlay = view.findViewById<LinearLayout>(R.id.avatarPreviewOverlay)
            overlay.setOnClickListener { popup.dismiss() }
            popup.showAtLocation(avatar, Gravity.NO_GRAVITY, 0, 0)
            popup.isOutsideTouchable = true
            popup.isTouchable = true
            // Without a background drawable, the preview layout's own overlay is what covers the
            // screen.
            popup.setBackgroundDrawable(null)
            val photoUrl = dialog.dialogPhoto
            val imageView = view.findViewById<ImageView>(R.id.ivAvaterPreview)
            // The signature uses the current time in milliseconds, so each opening gets a new
            // cache key and Glide loads the photo again instead of reusing a cached copy; the
            // image is requested at 1000 by 1000 pixels, without a fade-in.
            Glide.with(view.context)
                .load(photoUrl)
                .override(1000, 1000)
                .dontAnimate()
                .signature(MediaStoreSignature("image/png", DateTime().millis, 0))
                .into(imageView)
            return@setOnClickListener
        }
    }
}
