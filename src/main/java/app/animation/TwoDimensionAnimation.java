/*
 * Two-offset animation variant: it reads start and end distances from dimension resources when it
 * is built.
 */
package app.animation;

import android.content.res.Resources;
import android.view.View;

import resources.MotionDimens;

public class TwoDimensionAnimation extends AnimationBase {

    private final float startOffset;

    private final float endOffset;

    public TwoDimensionAnimation(View view) {
        super(view);

        Resources resources = view.getResources();

        // These ids differ from the start and end ids that ThreeDimensionAnimation reads.
        this.startOffset = resources.getDimension(MotionDimens.START_OFFSET);
        this.endOffset = resources.getDimension(MotionDimens.END_OFFSET);
    }
}
