/*
 * ListView that sizes its own height to hold every row, recomputing that height during drawing
 * whenever the item count differs from the last count seen.
 */
package com.garrobex.serialdevicemanager.settings.filtertablemanager;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

public class ExpandedListView extends ListView {
    private ViewGroup.LayoutParams layoutParams;
    private int lastCount = 0;

    public ExpandedListView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    // Grows the list's height to fit all rows whenever the item count changes
    protected void onDraw(Canvas canvas) {
        if (getCount() != this.lastCount) {
            this.lastCount = getCount();
            this.layoutParams = getLayoutParams();
            // Uses the first row's height for all rows, so 5 rows of 96 pixels give 480. With no
            // rows the height is 0 and getChildAt is not called.
            this.layoutParams.height = getCount() * (this.lastCount > 0 ? getChildAt(0).getHeight() : 0);
            setLayoutParams(this.layoutParams);
        }
        super.onDraw(canvas);
    }
}
