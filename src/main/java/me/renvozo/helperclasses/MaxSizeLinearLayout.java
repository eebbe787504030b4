package me.renvozo.helperclasses;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import me.renvozo.R;

/**
 * LinearLayout whose measured width and height are capped by the BoundedView attributes. A cap of
 * 0 or less means no limit on that side.
 */
public class MaxSizeLinearLayout extends LinearLayout {
	
	private final int mMaxWidth;
	private final int mMaxHeight;

	/**
	 * When created from code there is no way to set limits, so both stay 0 and the layout measures
	 * like a plain LinearLayout.
	 */
	public MaxSizeLinearLayout(Context context) {
		super(context);
		mMaxWidth = 0;
		mMaxHeight = 0;
	}
	
	public MaxSizeLinearLayout(Context context, AttributeSet attrs) {
		
		super(context, attrs);		
	  	
	  	TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.BoundedView);
	  	
	  	// Retrieve the values from the TypedArray and store into
	    // fields of this class: index 0 is the max width, index 1 the max height.
	  	
	  	mMaxWidth = typedArray.getDimensionPixelSize(0, 0); 
         mMaxHeight = typedArray.getDimensionPixelSize(1, 0); 
         
	  	// When two-phase construction of the view is complete, call
	    // recycle() on the TypedArray to prepare it for caching.	
	  	
	  	typedArray.recycle();
	  		
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Adjust a width constraint to the max if needed
		
		int measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		
		// See if the max width is set and is less than the measured value
		
		if (mMaxWidth > 0 && mMaxWidth < measuredWidth) {       
            // The parent's mode is kept and only the size shrinks. For example, AT_MOST 900 with a
            // 600 max becomes AT_MOST 600.
            int measureMode = View.MeasureSpec.getMode(widthMeasureSpec);     
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(mMaxWidth, measureMode);        
		}
		
		// Now do the same thing for the height

        int measuredHeight = View.MeasureSpec.getSize(heightMeasureSpec);

        if (mMaxHeight > 0 && mMaxHeight < measuredHeight) {     
            int measureMode = View.MeasureSpec.getMode(heightMeasureSpec);      
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(mMaxHeight, measureMode);            
        }

        // Passing the adjusted specs on makes LinearLayout measure its children within the capped
        // size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
	}

}
