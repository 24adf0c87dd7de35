/*
 * Layout parameters that add per-child flags and counters to BaseLayoutParams. Each constructor
 * only passes through to the matching superclass constructor.
 */
package app.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public final class ExtraLayoutParams extends BaseLayoutParams {
    public boolean overflowItem;
    public int cellCount;
    public int extraSpace;
    public boolean expandable;
    public boolean keepEdgeOffset;
    public boolean expanded;

    /**
     * The added fields start at Java defaults: false for the flags and zero for the counts.
     */
    public ExtraLayoutParams(int width, int height) {
        super(width, height);
    }

    public ExtraLayoutParams(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public ExtraLayoutParams(ViewGroup.LayoutParams layoutParams) {
        super(layoutParams);
    }
}
