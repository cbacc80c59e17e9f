package resources;

import app.R;

/**
 * Offsets of the two- and three-dimension animations.
 */
public abstract class MotionDimens {
    public static int START_OFFSET = R.dimen.motion_start_offset;
    public static int END_OFFSET = R.dimen.motion_end_offset;
    public static int THREE_DIMENSION_START_OFFSET = R.dimen.motion_three_dimension_start_offset;
    public static int MIDDLE_OFFSET = R.dimen.motion_middle_offset;
    public static int THREE_DIMENSION_END_OFFSET = R.dimen.motion_three_dimension_end_offset;
}
