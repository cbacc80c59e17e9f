/*
 * Animation that reads three offset distances from dimension resources when it is built, on top of
 * the shared motion settings from AnimationBase.
 */
package app.animation;

import android.content.res.Resources;
import android.view.View;

import resources.MotionDimens;

public class ThreeDimensionAnimation extends AnimationBase {

    private final float startOffset;

    private final float middleOffset;

    private final float endOffset;

    public ThreeDimensionAnimation(View view) {
        super(view);

        Resources resources = view.getResources();

        // getDimension converts each resource to pixels for the current display metrics. It throws
        // if the id is missing. The middle offset uses an id without the three-dimension prefix.
        this.startOffset = resources.getDimension(MotionDimens.THREE_DIMENSION_START_OFFSET);
        this.middleOffset = resources.getDimension(MotionDimens.MIDDLE_OFFSET);
        this.endOffset = resources.getDimension(MotionDimens.THREE_DIMENSION_END_OFFSET);
    }
}
