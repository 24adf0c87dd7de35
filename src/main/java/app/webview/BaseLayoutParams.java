/*
 * Layout params that hand width and height, XML attributes or an existing params object straight
 * to ViewGroup.LayoutParams, adding nothing.
 */
package app.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class BaseLayoutParams extends ViewGroup.LayoutParams {
    public BaseLayoutParams(int width, int height) {
        super(width, height);
    }

    public BaseLayoutParams(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public BaseLayoutParams(ViewGroup.LayoutParams layoutParams) {
        super(layoutParams);
    }
}
