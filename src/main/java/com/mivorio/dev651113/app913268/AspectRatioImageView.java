/*
 * An image view that sizes itself to its drawable's aspect ratio along the width, the height or
 * both, as chosen by attribute flags. The constructor reads the styled attributes once into final
 * fields, and onMeasure uses them on every layout pass. When widthRatio or heightRatio differs
 * from 1 and an ancestor id is set, the space offered by the parent is first capped to that
 * fraction of the ancestor's size. The remaining space is then fitted to the drawable's intrinsic
 * proportions and passed to ImageView as exact measure specs.
 */
package com.mivorio.dev651113.app913268;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean matchWidth;
    private final boolean matchHeight;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray a =
        		context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Index 0 holds the match flags, 1 the height ratio, 2 the parent id and 3 the width ratio
        matchWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 1) == 1;
        // The aspectMatch value is read as a bit mask: bit value 1 sets matchWidth and bit value 2
        // sets matchHeight, so 3 sets both and a missing attribute (0) sets neither.
        matchHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 2) == 2;
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        // Both ratios default to 1, and with both at 1 onMeasure skips the ancestor lookup
        // entirely.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
        int verticalPadding = this.getPaddingTop() + this.getPaddingBottom();
        // Available space is the spec size minus padding, so it can be negative when padding
        // exceeds the size offered.
        double availableWidth = (double)MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double availableHeight = (double)MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        
        // If we have a parent and either the parent's width or height ratio is non-unity then set up
        // a constraint
        if ((this.parentId != View.NO_ID) && (this.widthRatio != 1 || this.heightRatio != 1)) {
	        // Walks up from the direct parent until a view with parentId is found or a non-View
	        // parent, such as the view root, ends the search.
	        View parent = (getParent() instanceof View) ? (View) getParent() : null;
	        while (parent != null) {
	        	if (parent.getId() == parentId) {
	        		ViewGroup.LayoutParams lpParent = parent.getLayoutParams();
	        		if (lpParent != null) {
	        			double constraint = 0;
		        		// A fixed layout width is used when positive; MATCH_PARENT and
		        		// WRAP_CONTENT are negative, so they fall back to the ancestor's last
		        		// measured width, which is 0 before it has been measured. For example,
		        		// widthRatio 0.5, layout width 600 and padding 20 give a constraint of
		        		// 280.
		        		if (lpParent.width > 0) {
		        			constraint = widthRatio * (double)lpParent.width - (double)horizontalPadding;
		        		}
		        		else {
		        			constraint = widthRatio * (double)parent.getMeasuredWidth() - (double)horizontalPadding;
		        		}
		        		// The constraint only ever shrinks the available width, and a non-positive
		        		// constraint is ignored.
		        		if (constraint > 0 && availableWidth > constraint) {
		        			availableWidth = constraint;
		        		}

		        		constraint = 0;
		        		if (lpParent.height > 0) {
		        			constraint = heightRatio * (double)lpParent.height - (double)verticalPadding;
		        		}
		        		else {
		        			constraint = heightRatio * (double)parent.getMeasuredHeight() - (double)verticalPadding;
		        		}
		        		if (constraint > 0 && availableHeight > constraint) {
		        			availableHeight = constraint;
		        		}
	        		}
	        		// The search stops at the first ancestor with a matching id, even when it has
	        		// no layout params.
	        		break;
	        	}
	        	parent = (parent.getParent() instanceof View) ? (View) parent.getParent() : null;
	        }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (matchWidth && matchHeight) {
            	double  intrinsicWidth = drawable.getIntrinsicWidth();
                double  intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
	                // Taking the smaller scale makes the image fit inside both limits. For
	                // example, 300x400 available and a 100x200 drawable give scales 3 and 2, so 2
	                // is used and the result is 200x400 plus padding.
	                double ratio = Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight));
	            	int newWidth = (int) (0.5 + ratio * intrinsicWidth) + horizontalPadding;
	                int newHeight = (int) (0.5 + ratio * intrinsicHeight) + verticalPadding;
	                // EXACTLY specs make ImageView take exactly the computed size, whatever the
	                // parent offered.
	                super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
	            }
                else {
                	// Drawables that report no intrinsic size (a non-positive width or height)
                	// fall back to normal ImageView measuring.
                	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (matchWidth) {
            	double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
	                double intrinsicHeight = drawable.getIntrinsicHeight();
	            	// The width spec passes through unchanged and only the height is derived from
	            	// it. For example, 300 available and a 100x50 drawable give 150 plus vertical
	            	// padding; adding 0.5 before the cast rounds to the nearest pixel.
	            	int newHeight = (int) (0.5 + intrinsicHeight * availableWidth / intrinsicWidth) + verticalPadding;
	                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
	            }
	            else {
	            	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            }
            }
            else if (matchHeight) {
            	double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
	                double intrinsicWidth = drawable.getIntrinsicWidth();
	            	// This mirrors the width case: the height spec is kept and the width is scaled
	            	// from the available height.
	            	int newWidth = (int) (0.5 + intrinsicWidth * availableHeight / intrinsicHeight) + horizontalPadding;
	        	    super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
	            }
	            else {
	            	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            }
            }
            else {
	        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
