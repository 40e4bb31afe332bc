/*
 * Static view helpers. They hand out unique view ids from a shared atomic counter, build two
 * horizontal slide animations, refresh the custom text widgets throughout a view tree, and pad
 * integers with leading zeros.
 */
package b00li.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import b00li.widget.CustomButton;
import b00li.widget.CustomEditView;
import b00li.widget.CustomTextView;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewUtil {
    /**
     * Starts at 2000 and is shared by every caller in the process. Ids below 2000 are only
     * returned after the counter wraps.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(2000);


    public static int generateViewId() {
        for (;;) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            // compareAndSet fails when another thread took the same value, and the loop then
            // retries, so each id is handed out once per cycle. At 0x00FFFFFF that value is
            // returned and the next call gets 1.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    public static Animation fadeInFromLeftAnimation(Context context) {
        // Slides the view from one parent width to its left back to its laid-out position over 1.5
        // seconds; setFillAfter keeps it at the end position.
        TranslateAnimation animation =
                new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
                        -1.0f, Animation.RELATIVE_TO_PARENT,
                        0.0f, Animation.RELATIVE_TO_PARENT,
                        0.0f, Animation.RELATIVE_TO_PARENT,
                        0.0f);
        animation.setDuration(1500);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setFillAfter(true);
        animation.setFillBefore(false);
        animation.setFillEnabled(true);
        return animation;
    }

    public static Animation fadeOutToLeftAnimation() {
        // The reverse slide moves the view from its position to one parent width left in half a
        // second, and it stays there off screen afterwards.
        TranslateAnimation animation =
                new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
                        0.0f, Animation.RELATIVE_TO_PARENT,
                        -1.0f, Animation.RELATIVE_TO_PARENT,
                        0.0f, Animation.RELATIVE_TO_PARENT,
                        0.0f);
        animation.setDuration(500);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setFillAfter(true);
        animation.setFillBefore(false);
        animation.setFillEnabled(true);
        return animation;
    }

    /**
     * 递归更新所有子视图中的文字控件
     */
    public static void updateTextViewRecursion(View view) {
        if (view == null) {
            return;
        }

        try {
            if (view instanceof ViewGroup) {
                final ViewGroup group = (ViewGroup) view;
                for (int idx = 0; idx < group.getChildCount(); idx++) {
                    View child = group.getChildAt(idx);
                    // A child that matches one of the custom widgets is updated but not walked
                    // into. Only other ViewGroups are recursed, so a custom widget that is itself
                    // a ViewGroup has its own children left as they are.
                    if (child instanceof CustomTextView) {
                        ((CustomTextView) child).updateTextView();
                    } else if (child instanceof CustomEditView) {
                        ((CustomEditView) child).updateTextView();
                    } else if (child instanceof CustomButton) {
                        ((CustomButton) child).updateTextView();
                    } else if (child instanceof ViewGroup) {
                        updateTextViewRecursion(child);
                    }
                }
            } else {
                if (view instanceof CustomTextView) {
                    ((CustomTextView) view).updateTextView();
                } else if (view instanceof CustomEditView) {
                    ((CustomEditView) view).updateTextView();
                } else if (view instanceof CustomButton) {
                    ((CustomButton) view).updateTextView();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String toTextN(int input, int n) {
        String s = Integer.toString(input);

        // Prepends zeros until the length reaches n, so toTextN(7, 3) gives "007". A number
        // already n or more characters long, such as 1234 with n = 2, is returned unchanged.
        while (s.length() < n) {
            s = "0" + s;
        }

        return s;
    }
}
