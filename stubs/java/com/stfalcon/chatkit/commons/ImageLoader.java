// Stand-in for ChatKit (com.stfalcon.chatkit, which no registry serves): not its code.
// Loads an image into a view; the app supplies it.
package com.stfalcon.chatkit.commons;

import android.widget.ImageView;

public interface ImageLoader {
    void loadImage(ImageView imageView, String url, Object payload);
}
