/*
 * Data-binding adapter that fills a Lottie view from two LiveData values: the current Session and
 * a preloading flag. With no session it plays a centred loading animation while preloading,
 * otherwise a selfie animation, and stops there in both cases. Once a session exists it sets
 * MainViewModel.CurrentInstance().loading to true, resolves the session image's download URL from
 * Firebase Storage and hands that URL to Glide, which draws into the same view. The failed URL
 * lookup, the failed Glide load and the ready image each reset that shared loading flag to false.
 */
package uk.co.dalvebex.wild.Messaging

import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.AsyncTask
import android.util.Log
import android.widget.ImageView
import androidx.databinding.BindingAdapter
import androidx.lifecycle.MutableLiveData
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.storage.FirebaseStorage
import java.util.concurrent.atomic.AtomicBoolean
import uk.co.dalvebex.wild.R
import uk.co.dalvebex.wild.UserProperties
import uk.co.dalvebex.wild.firebase.Session
import uk.co.dalvebex.wild.ui.login.MainViewModel

@BindingAdapter("sessionImage", "sessionPreloading")
fun bindSessionImage(
    view: ImageView,
    sessiondata: MutableLiveData<Session>,
    sessionPreloading: MutableLiveData<Boolean>
) {
    // The cast throws if the bound ImageView is not a LottieAnimationView.
    val v = view as LottieAnimationView
    // A null preloading value makes this binding do nothing until the flag has been set.
    val preloading = sessionPreloading.value ?: return    // Get the value of sessionPreloading; true while the session image is being preloaded

    // Preloading with no session yet: show the centred loading animation and go no further.
    if (sessiondata.value == null && preloading)
    {
        v.setScaleType(ImageView.ScaleType.CENTER)
        v.setAnimation(R.raw.loading)
        v.playAnimation()
        return
    }

    // No session and not preloading: show the selfie animation
    if (sessiondata.value == null)
    {
        v.setScaleType(ImageView.ScaleType.CENTER)
        v.setAnimation(R.raw.selfie)
        v.playAnimation()
        return
    }

    v.clearAnimation()

    // New session has been assigned; download and apply its image from storage
    MainViewModel.CurrentInstance().loading.value = true

    // The real image fills the view by cropping, unlike the centred animations.
    v.setScaleType(ImageView.ScaleType.CENTER_CROP)
    if (!sessiondata.value!!.imageUploaded)
    {
        "Session with ID: ${sessiondata.value!!.sessionId} has no image yet!"
    }
    "Session with ID: ${sessiondata.value!!.sessionId} has an image :) "

    val aborted = AtomicBoolean(false)
    val seshData = sessiondata.value

    object : AsyncTask<Void?, Void?, String?>() {
        override fun onPreExecute() {}
        override fun onPostExecute(result: String?) {
            if (MainViewModel.CurrentInstance().lastSessionId == null) {
                return
            }
            MainViewModel.loadSessionImage(view)
        }

        override fun doInBackground(vararg params: Void?): String? {
            val downloadSuccess = MainViewModel.downloadSessionImage(seshData!!.sessionId, aborted)

            if (downloadSuccess) {
                while (!aborted.get()) {
                    try {
                        Thread.sleep(100)
                    } catch (e: InterruptedException) {
                        Log.e("MainViewModel", "" + e)
                    }
                }
                return ""
            }
            return null
        }
    }
    // sess is the single session snapshot taken in seshData, so the ID check and the storage path
    // both read the same session.
    val sess = seshData!!

    // With no session ID there is nothing to fetch, so the loading flag set earlier is cleared
    // before returning.
    if (sess.sessionId == null) {
        Log.wtf(
            "MainViewModel",
            "There is no session ID which shouldn't be possible."
        )
        MainViewModel.CurrentInstance().loading.value = false
        return
    }

    try {
        // The image lives at UserProfileImages/<current user ID>/<session ID>; a null user ID or
        // session ID returns from the adapter before any request is made.
        FirebaseStorage.getInstance().reference.child("UserProfileImages")
            .child(UserProperties.GetUserID() ?: return).child(sess.sessionId ?: return)
            .downloadUrl
            .addOnCompleteListener(object : OnCompleteListener<Uri?> {
                // Runs once the download URL lookup finishes, after the adapter itself has already
                // returned.
                override fun onComplete(task: Task<Uri?>) {
                    if (task.isSuccessful) {
                        val downloadUri = task.result
                        try {
                            // Glide shows the placeholder while loading, and dontAnimate makes it
                            // swap straight to the image with no fade.
                            Glide.with(view.context)
                                .load(downloadUri)
                                .dontAnimate()
                                .placeholder(R.drawable.placeholder)
                                .listener(object :
                                    RequestListener<Drawable?> { //add a listener
                                    override fun onLoadFailed(
                                        e: GlideException?, model: Any, target: Target<Drawable?>,
                                        isFirstResource: Boolean
                                    ): Boolean {
                                        // On failure, drop Glide's in-memory cache and end the
                                        // loading state; returning false lets Glide still handle
                                        // the failure on the target as usual.
                                        Log.e("MainViewModel", "TryLoadImage failed.")
                                        Glide.get(view.context).clearMemory()
                                        MainViewModel.CurrentInstance().loading.value = false
                                        return false
                                    }

                                    override fun onResourceReady(
                                        resource: Drawable?,
                                        model: Any,
                                        target: Target<Drawable?>,
                                        dataSource: DataSource,
                                        isFirstResource: Boolean
                                    ): Boolean {
                                        // Image ready: end the loading state; returning false lets
                                        // Glide set the drawable into the view itself.
                                        MainViewModel.CurrentInstance().loading.value = false
                                        return false
                                    }
                                }).into(view)
                        } catch (e: java.lang.Exception) {
                            // Errors thrown while building the Glide request are only printed.
                            e.printStackTrace()
                        }
                    } else {
                        // The download URL lookup failed, so log it and end the loading state.
                        Log.e("MainViewModel", "Failed to get profile image from storage!")
                        MainViewModel.CurrentInstance().loading.value = false
                    }
                }
            })
    } catch (e: Exception) {
        // Catches only errors thrown while building the reference or adding the listener; failures
        // inside the callback are handled there instead.
        Log.e("BindingAdapters", "Error: " + e.message + " loc: " + e.stackTrace.toString())
    }
}
