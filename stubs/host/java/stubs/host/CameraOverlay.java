/*
 * The host's finger on the camera plug-in's overlay: finds its controls in the host Activity, as
 * a user sees them, and taps them.
 */
package stubs.host;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.camera.view.PreviewView;

import java.util.ArrayList;
import java.util.List;

public final class CameraOverlay {
    private CameraOverlay() {
    }

    /** The overlay's root in the Activity's content, or null while none is shown. */
    public static ViewGroup root(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            View child = content.getChildAt(i);
            if (child instanceof ViewGroup && ((ViewGroup) child).getChildCount() > 0
                    && ((ViewGroup) child).getChildAt(0) instanceof PreviewView) {
                return (ViewGroup) child;
            }
        }
        return null;
    }

    /**
     * Taps "shutter", "album" (the bottom bar), "thumbnail:N" (the Nth recent photo) or a mode tab
     * by its label, such as "tab:扫码入库".
     */
    public static void tap(Activity activity, String target) {
        control(activity, target).performClick();
    }

    /** The control that tap taps, as it is shown now. */
    public static View control(Activity activity, String target) {
        ViewGroup root = root(activity);
        if (root == null) {
            throw new IllegalStateException("no camera overlay is shown");
        }
        ViewGroup bottomBar = (ViewGroup) find(root, "相册").getParent();
        View view;
        if (target.equals("album")) {
            view = bottomBar;
        } else if (target.equals("shutter")) {
            view = null;
            for (int i = 0; i < root.getChildCount(); i++) {
                View child = root.getChildAt(i);
                if (child != bottomBar && child instanceof FrameLayout && child.hasOnClickListeners()) {
                    view = child;
                }
            }
        } else if (target.startsWith("thumbnail:")) {
            List<View> thumbnails = new ArrayList<>();
            for (int i = 0; i < bottomBar.getChildCount(); i++) {
                View child = bottomBar.getChildAt(i);
                if (child instanceof ImageView && child.hasOnClickListeners()) {
                    thumbnails.add(child);
                }
            }
            view = thumbnails.get(Integer.parseInt(target.substring("thumbnail:".length())));
        } else if (target.startsWith("tab:")) {
            view = find(root, target.substring("tab:".length()));
        } else {
            throw new IllegalArgumentException("no control " + target);
        }
        if (view == null || view.getVisibility() != View.VISIBLE) {
            throw new IllegalStateException(target + " is not shown");
        }
        return view;
    }

    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
