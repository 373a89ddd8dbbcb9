/*
 * Static shorthands that build and show a short or long Android toast, from a context or from a
 * view's context.
 */
package uk.co.dalvebex.wild;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

public abstract class ToastUtils {
    public static void showShortToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showShortToastFromView(View view, String msg) {
        Toast.makeText(view.getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }
}
