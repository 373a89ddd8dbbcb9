/*
 * Shows one image, from the URL passed in the "url" intent extra, scaled to fit the screen.
 * onCreate finds the image view and hands the URL to loadImage, which starts an asynchronous Glide
 * load and then switches the window into immersive mode. Load failures are only logged, and the
 * view is left as it was.
 */
package uk.co.dalvebex.wild.ui;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import uk.co.dalvebex.wild.R;

public class FullScreenImageActivity extends AppCompatActivity {
    ImageView imageView;

    private void loadImage(String url, ImageView target) {
        RequestBuilder<Drawable> request = Glide.with(getApplicationContext())
                .load(url);
        request.listener(new RequestListener<Drawable>()
        {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                Log.e("MyProfileRecyclerView", "failed to load image with glide");
                // Returning false lets Glide carry on with its own failure handling after this log
                // line.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                return false;
            }


        });
        // The immersive toggle runs straight after the load is queued, not when the image arrives;
        // an exception from it is printed and the load goes ahead.
        request.fitCenter().into(target);
        try {
            toggleImmersiveMode();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
    public void toggleImmersiveMode() {
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        int newUiOptions = uiOptions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // XOR flips each flag, so a second call restores the bars; from a state with none of
            // the three flags set, one call sets every flag the API level allows.
            newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_image);
        imageView = findViewById(R.id.imgvwFullScreen);
        String url = getIntent().getStringExtra("url");

        loadImage(url, imageView);

    }
}
