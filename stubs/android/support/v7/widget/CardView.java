/* Stand-in for the v7 CardView: a FrameLayout, without the card's shadow and corners. */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CardView extends FrameLayout {

    /**
     * Only the inflation constructor exists here; the real class can also be built from a Context
     * alone.
     */
    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
