/*
 * Static helpers that show, hide, shake or pop a view with animation resources. Each fade or
 * directional method passes a matching in/out resource pair to animateVisibility. That method
 * changes visibility first and then starts the animation, so a view already in the requested state
 * is left untouched.
 */
package app.consent;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;

import com.velvitia.face.follow.R;

public class AnimationHelper {
    public static void animateUp(View target, Context ctx, boolean animate) {
        AnimationHelper.animateVisibility(target, ctx, animate, R.anim.anim_up_in, R.anim.anim_up_out);
    }

    /**
     * Shakes only a view whose visibility is 0, the VISIBLE constant; a hidden or gone view gets
     * no animation at all.
     */
    public static void playShake(View view, Context ctx) {
        if (view.getVisibility() == 0) {
            Animation anim = AnimationUtils.loadAnimation(ctx, R.anim.anim_shake_in);
            view.startAnimation(anim);
        }
    }

    // Shows (8 = GONE, 4 = INVISIBLE -> 0 = VISIBLE) or hides the view with the given animations.
    public static void animateVisibility(View target, Context ctx, boolean animate, int animResIn, int animResOut) {
        // A true flag means show: only a GONE or INVISIBLE view is made VISIBLE and given the in
        // animation, so calling it twice does not restart the animation.
        if (animate) {
            if (target.getVisibility() == View.GONE || target.getVisibility() == View.INVISIBLE) {
                Animation anim_in = AnimationUtils.loadAnimation(ctx, animResIn);
                // Visibility is set before the animation starts so the in animation plays on a
                // view that is already drawn.
                target.setVisibility(View.VISIBLE);
                target.startAnimation(anim_in);
            }
        } else {
            // Hiding sets INVISIBLE rather than GONE, so the view keeps its layout space; a view
            // that is already hidden or gone is not animated again.
            if (target.getVisibility() == View.VISIBLE) {
                Animation anim_in = AnimationUtils.loadAnimation(ctx, animResOut);
                target.setVisibility(View.INVISIBLE);
                target.startAnimation(anim_in);
            }
        }
    }

    public static void animateFade(View target, Context ctx, boolean animate) {
        AnimationHelper.animateVisibility(target, ctx, animate, R.anim.anim_fade_in, R.anim.anim_fade_out);
    }

    public static void animateDown(View target, Context ctx, boolean animate) {
        AnimationHelper.animateVisibility(target, ctx, animate, R.anim.anim_down_in, R.anim.anim_down_out);
    }

    public static void animateRight(View target, Context ctx, boolean animate) {
        // Pairs the right-in resource with the left-out one for hiding; animateLeft pairs the two
        // directions the other way round.
        AnimationHelper.animateVisibility(target, ctx, animate, R.anim.anim_right_in, R.anim.anim_left_out);
    }

    public static void animateLeft(View target, Context ctx, boolean animate) {
        AnimationHelper.animateVisibility(target, ctx, animate, R.anim.anim_left_in, R.anim.anim_right_out);
    }

    /**
     * Starts the pop animation resource directly on the view, without checking or changing its
     * visibility.
     */
    public static void playPopNotification(final View target, Context ctx) {
        AnimationSet scaleAndAlphaAnimationSet = new AnimationSet(false);
        Animation scaleAndAlphaAnimation = AnimationUtils.loadAnimation(ctx, R.anim.anim_pop_noti);
        scaleAndAlphaAnimationSet.addAnimation(scaleAndAlphaAnimation);
        target.startAnimation(scaleAndAlphaAnimation);
    }
}
