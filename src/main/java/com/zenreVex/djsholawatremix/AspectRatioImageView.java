/*
 * An ImageView that sizes itself to its drawable's intrinsic aspect ratio, as chosen by the
 * fixMode attribute. The constructor reads the layout attributes once into final fields. onMeasure
 * first works out the largest content box it may use: the spec sizes minus padding, optionally
 * shrunk to a fraction of an ancestor's size. It then derives one or both dimensions from the
 * drawable and hands EXACTLY specs to ImageView's own measuring. With no drawable, no fixMode
 * bits, or no usable intrinsic size, it measures exactly as a plain ImageView.
 */
package com.zenreVex.djsholawatremix;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean fixWidthFromHeight;
    private final boolean fixHeightFromWidth;
    private final int targetViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // fixMode is a bit mask: bit 1 sets fixWidthFromHeight, bit 2 sets fixHeightFromWidth,
        // and 3 sets both.
        fixWidthFromHeight = ((a.getInt(R.styleable.AspectRatioImageView_fixMode, 0) & 1) == 1);
        fixHeightFromWidth = ((a.getInt(R.styleable.AspectRatioImageView_fixMode, 0) & 2) == 2);
        // -1 is the default when the attribute is absent, and it turns the ancestor lookup off.
        targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetViewId, -1);
        // Ratios default to 1; when both are 1 the ancestor lookup is skipped even if targetViewId
        // is set.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1F);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1F);
        a.recycle();
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width requirements
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        // Height requirements
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        // Total width and height I'm allowed to take up
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        int paddingX = getPaddingLeft() + getPaddingRight();
        int paddingY = getPaddingTop() + getPaddingBottom();
        // Content box before any ancestor limit; it uses the spec size whatever the mode, so an
        // UNSPECIFIED spec of size 0 gives a zero or negative box.
        double maxWidth = View.MeasureSpec.getSize(widthMeasureSpec) - paddingX;
        double maxHeight = View.MeasureSpec.getSize(heightMeasureSpec) - paddingY;
        if (targetViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
	        ViewParent parent = getParent();
	        View view;
	        // Walks up the parent chain and stops at the first ancestor whose id matches; if none
	        // matches, the box is left unchanged.
	        while (parent instanceof View && (view = (View)parent) != null) {
	        	if (view.getId() == targetViewId) {
	        		ViewGroup.LayoutParams targetLayout = view.getLayoutParams();
	        		if (targetLayout != null) {
	        			// A positive layout width is an explicit pixel size; MATCH_PARENT and
	        			// WRAP_CONTENT are negative, so the ancestor's last measured size is used
	        			// instead.
	        			double targetWidth = (targetLayout.width > 0 ? targetLayout.width : view.getMeasuredWidth());
	        			double targetHeight = (targetLayout.height > 0 ? targetLayout.height : view.getMeasuredHeight());
	        			targetWidth = targetWidth * widthRatio - paddingX;
	        			targetHeight = targetHeight * heightRatio - paddingY;
	        			// The limit can only shrink the box, and only when positive. Example:
	        			// ancestor width 1000, widthRatio 0.5, paddingX 20 gives 480, so a
	        			// maxWidth of 600 becomes 480.
	        			if (targetWidth > 0 && maxWidth > targetWidth) maxWidth = targetWidth;
	        			if (targetHeight > 0 && maxHeight > targetHeight) maxHeight = targetHeight;
	        		}
	        		break;
	        	}
	        	parent = view.getParent();
	        }
        }
		Drawable drawable = getDrawable();
		if (drawable != null) {			
	        if (fixWidthFromHeight && fixHeightFromWidth) {
	        	// Get ratio
	        	double ratio = 1F;
	        	double drawableWidth = drawable.getIntrinsicWidth();
	        	double drawableHeight = drawable.getIntrinsicHeight();
	        	// Drawables with no intrinsic size report -1, so there is no ratio to keep and
	        	// default measuring is used.
	        	if (drawableWidth <= 0 || drawableHeight <= 0) {
		            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		            return;
	        	}
	        	double ratioX = maxWidth / drawableWidth;
	        	double ratioY = maxHeight / drawableHeight;
	        	ratio = Math.abs(ratioX);
	        	double ratioAbs = Math.abs(ratioY);
	        	// The smaller scale wins so the drawable fits both limits. Example: box 400x300
	        	// and drawable 200x100 give ratioX 2 and ratioY 3; scale 2 yields 400x200 plus
	        	// padding.
	        	if (ratio > ratioAbs) ratio = ratioAbs;
	            super.onMeasure(
	                    View.MeasureSpec.makeMeasureSpec((int)(drawableWidth * ratio + 0.5) + paddingX, View.MeasureSpec.EXACTLY),
	                    View.MeasureSpec.makeMeasureSpec((int)(drawableHeight * ratio + 0.5) + paddingY, View.MeasureSpec.EXACTLY));
	            return;
	        } else if (fixWidthFromHeight) {
	            // Get ratio for height
	        	double divisor = drawable.getIntrinsicWidth();
	        	if (divisor > 0) {
	        		// Width stays as given and height follows it. Example: maxWidth 300 and
	        		// drawable 200x100 give 150, plus paddingY; the +0.5 rounds to the nearest
	        		// pixel.
	        		double value = maxWidth * drawable.getIntrinsicHeight() / divisor;
		            super.onMeasure(widthMeasureSpec, 
		            		View.MeasureSpec.makeMeasureSpec((int)(value + 0.5) + paddingY, View.MeasureSpec.EXACTLY));
		            return;
	        	}
	        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        	return;
	        } else if (fixHeightFromWidth) {
	            // Get ratio for width
	        	double divisor = drawable.getIntrinsicHeight();
	        	if (divisor > 0) {
	        		// Height stays as given and width follows it. Example: maxHeight 150 and
	        		// drawable 200x100 give 300, plus paddingX.
	        		double value = maxHeight * drawable.getIntrinsicWidth() / divisor;
		            super.onMeasure(
		                    View.MeasureSpec.makeMeasureSpec((int)(value + 0.5) + paddingX, View.MeasureSpec.EXACTLY),
		                    heightMeasureSpec);
		            return;
	        	}
	        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        	return;
	        }
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        return;
		}
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
    
}
