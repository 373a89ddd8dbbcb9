/*
 * Logs a Glide load failure under the CameraActivity tag and otherwise does nothing; both
 * callbacks return false, so Glide still applies its default handling and sets the error
 * placeholder or the loaded drawable on the target.
 */
package uk.co.dalvebex.wild

import android.graphics.drawable.Drawable
import android.util.Log
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

internal class GlideImageListener : RequestListener<Drawable> {
    override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
        Log.e(CameraActivity::class.java.simpleName, "failed to load image with glide")
        return false
    }

    override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
        return false
    }
}
