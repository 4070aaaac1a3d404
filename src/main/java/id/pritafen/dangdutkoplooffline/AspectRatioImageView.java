/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio while it is measured. The
 * constructor reads adjustBy bit flags, an optional reference view id and two ratios from XML
 * attributes into final fields. onMeasure takes the content size from the measure specs and may
 * cap it at a fraction of a matching ancestor's size. It then either fits both sides by one common
 * scale, derives the height from the width, or derives the width from the height. With no
 * drawable, no flags or no usable intrinsic size, it measures as a plain ImageView.
 */
package id.pritafen.dangdutkoplooffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that automatically wraps its own width or height to the image's aspect ratio.
 */
public class AspectRatioImageView extends ImageView {
    /**
     * Bit 0x01 of adjustBy sets adjustHeight and bit 0x02 sets adjustWidth, so a value of 3 turns
     * on both and selects the fit-both branch in onMeasure.
     */
    private final boolean adjustHeight;
    private final boolean adjustWidth;
    
    /**
     * Id of an ancestor whose size caps the content size; widthRatio and heightRatio give the
     * fractions of that ancestor's size, and both default to 1.0.
     */
    private final int relativeToId;
    private final double widthRatio;
    private final double heightRatio;
    
    public AspectRatioImageView(Context context, AttributeSet attrs) {
    	this(context, attrs, 0);
    }
    
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, 
        		R.styleable.AspectRatioImageView, defStyle, 0);
        
        adjustHeight = (a.getInt(
        		R.styleable.AspectRatioImageView_adjustBy, 0) & 0x01) == 0x01;
        adjustWidth = (a.getInt(
        		R.styleable.AspectRatioImageView_adjustBy, 0) & 0x02) == 0x02;
        
        // NO_ID means no reference view is set, and onMeasure then skips the ancestor search.
        relativeToId = a.getResourceId(
        		R.styleable.AspectRatioImageView_relativeTo, View.NO_ID);
        widthRatio = a.getFloat(
        		R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(
        		R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Padding is taken off the spec sizes here and added back to every size passed to
        // super.onMeasure, so the ratio math works on the content area only.
        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();
        
        // restrict width & height if reference view id is set
        double w = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double h = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
 
        if (relativeToId != View.NO_ID && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
	        ViewParent pv = getParent();
	        
	        // Walks up the parent chain until an id matches; a parent that is not a View ends the
	        // search and leaves w and h unchanged.
	        while (pv instanceof View) {
	        	View v = (View) pv;
	        	
	        	if (v.getId() == relativeToId) {
	        		ViewGroup.LayoutParams params = v.getLayoutParams();
	        		
	        		if (params != null) {
	                    // A positive layout width is used as given; MATCH_PARENT, WRAP_CONTENT or
	                    // 0 fall back to the measured width. Example: widthRatio 0.5, layout width
	                    // 800 and padding 20 give otherW = 0.5 * 800 - 20 = 380.
	                    final double otherW = this.widthRatio
	                    	* ((params.width > 0) ? params.width : v.getMeasuredWidth())
	                    	- horizontalPadding;
	                    final double otherH = (params.height > 0) ?
                        	this.heightRatio * params.height - verticalPadding
                        	: this.heightRatio * v.getMeasuredHeight() - verticalPadding;	        			
	        			
	                    // The cap can only shrink a size: a non-positive result, such as from an
	                    // ancestor measured as 0, leaves the size alone.
	                    if (otherW > 0 && w > otherW) {
	                    	w = otherW;
	                    }
	                    if (otherH > 0 && h > otherH) {
	                    	h = otherH;
	                    }
	        		}
	        		// The first matching ancestor ends the walk even when it has no layout params.
	        		break;
	        	}
	        	else {
	        		pv = v.getParent();
	        	}
	        }        	
        }
       
        final Drawable d = getDrawable();
       
        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        if (adjustHeight && adjustWidth) {
            final double intrinsicW = d.getIntrinsicWidth();
            final double intrinsicH = d.getIntrinsicHeight();
            
            // Drawables without an intrinsic size report -1 here, so the plain ImageView
            // measurement is used.
            if (intrinsicW <= 0 || intrinsicH <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            // resize to try to take up as much of the screen as possible
            final double scale = Math.min(Math.abs(w / intrinsicW), Math.abs(h / intrinsicH));
            
            // The smaller of the two scale factors keeps both sides inside the content box.
            // Example: a 400x300 drawable in an 800x900 box gives min(2.0, 3.0) = 2.0, so 800x600
            // plus padding, both EXACTLY. Adding 0.5 before the int cast rounds to the nearest
            // pixel.
            super.onMeasure(
            	MeasureSpec.makeMeasureSpec((int)(intrinsicW * scale + 0.5) +
            		horizontalPadding, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int)(intrinsicH * scale + 0.5) +
                	verticalPadding, MeasureSpec.EXACTLY));
        }
        else if (adjustHeight) {
        	final double intrinsicW = d.getIntrinsicWidth();
        	
            if (intrinsicW > 0) {
            	final double aspectRatio = d.getIntrinsicHeight() / intrinsicW;
            	
                // The width keeps its incoming spec mode at the capped size, and the height is
                // forced EXACTLY. Example: a 200x100 drawable and w 600 give aspectRatio 0.5 and a
                // height of 300 plus vertical padding.
                super.onMeasure(MeasureSpec.makeMeasureSpec((int) Math.round(w) + horizontalPadding,
                	MeasureSpec.getMode(widthMeasureSpec)), MeasureSpec.makeMeasureSpec(
                	(int)(w * aspectRatio + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else if (adjustWidth) {
        	final double intrinsicH = d.getIntrinsicHeight();

        	if (intrinsicH > 0) {
        		final double aspectRatio = d.getIntrinsicWidth() / intrinsicH;
        		
                // Mirror of the height branch: the height keeps its spec mode, and the width
                // becomes h times width over height, EXACTLY.
                super.onMeasure(MeasureSpec.makeMeasureSpec((int)(h * aspectRatio + 0.5) +
                	horizontalPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
                	(int) Math.round(h) + verticalPadding, MeasureSpec.getMode(heightMeasureSpec)));
        	}
        	else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        	}
        }
        else {
            // adjustBy 0, the default when the attribute is absent, lands here.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
