package resources;

import app.R;

/**
 * Theme attributes that set the animations' interpolator and durations.
 */
public abstract class MotionAttrs {
    public static int INTERPOLATOR = R.attr.motionInterpolator;
    public static int LONG_DURATION = R.attr.motionDurationLong;
    public static int MEDIUM_DURATION = R.attr.motionDurationMedium;
    public static int SHORT_DURATION = R.attr.motionDurationShort;
}
