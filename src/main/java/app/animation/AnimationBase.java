/*
 * Base class for view animations. It keeps the target view and reads the motion settings from that
 * view's context once, when it is built. Every subclass then shares one interpolator and the long,
 * medium and short durations.
 */
package app.animation;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.view.View;

import androidx.core.view.animation.PathInterpolatorCompat;

import resources.MotionAttrs;

public abstract class AnimationBase {

    protected final View view;

    private final TimeInterpolator interpolator;
    protected final int longDuration;
    protected final int mediumDuration;
    protected final int shortDuration;

    public AnimationBase(View view) {
        this.view = view;

        Context context = view.getContext();

        // The fallback curve passed here is a cubic Bezier with control points (0,0) and (0,1).
        // The numbers after each duration attribute are likewise passed in as defaults.
        this.interpolator = MotionUtils.loadInterpolator(context, MotionAttrs.INTERPOLATOR, PathInterpolatorCompat.create(0f, 0f, 0f, 1f));
        this.longDuration = MotionUtils.getInt(context, MotionAttrs.LONG_DURATION, 300);
        this.mediumDuration = MotionUtils.getInt(context, MotionAttrs.MEDIUM_DURATION, 150);
        this.shortDuration = MotionUtils.getInt(context, MotionAttrs.SHORT_DURATION, 100);
    }
}
