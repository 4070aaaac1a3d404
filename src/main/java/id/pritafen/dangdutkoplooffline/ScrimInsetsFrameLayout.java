/*
 * Frame layout that paints a drawable over the strips of its area covered by system window insets,
 * drawn after its children and so above them. fitSystemWindows keeps a copy of the insets, turns
 * drawing on only if the insetForeground attribute supplied a drawable, and schedules a redraw.
 * draw then paints the top, bottom, left and right strips. The drawable's callback is attached
 * only while the view is in a window.
 */
package id.pritafen.dangdutkoplooffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Draws insetForeground as a scrim over the system window insets along all four edges, on top
 * of the children.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable insetForeground;
    private Rect scrimRect = new Rect();
    private Rect insets;

    private InsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // The drawable is read before the TypedArray is recycled; the array must not be used after
        // recycle.
        TypedArray array = context.obtainStyledAttributes(attrs, 
                R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (array == null) {
            return;
        }
        insetForeground = array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        array.recycle();
        // Drawing stays flagged off until fitSystemWindows supplies insets.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();

        if (insets != null) {
            if (insetForeground != null) {
                int state = canvas.save();
                // Offsetting by the scroll position keeps the strips on the visible area rather
                // than moving them with scrolled content.
                canvas.translate(getScrollX(), getScrollY());
                // Top
                scrimRect.set(0, 0, width, insets.top);
                insetForeground.setBounds(scrimRect);
                insetForeground.draw(canvas);
                // Bottom
                scrimRect.set(0, height - insets.bottom, width, height);
                insetForeground.setBounds(scrimRect);
                insetForeground.draw(canvas);
                // Left
                scrimRect.set(0, insets.top, insets.left, height - insets.bottom);
                // Side strips span only from insets.top to height minus insets.bottom, so no
                // corner is painted twice: a 1920-pixel-high view with top 63 and bottom 126 gets
                // a top strip over 0–63, a bottom strip over 1794–1920, and sides over 63–1794.
                insetForeground.setBounds(scrimRect);
                insetForeground.draw(canvas);
                // Right
                scrimRect.set(width - insets.right, insets.top, width, height - insets.bottom);
                insetForeground.setBounds(scrimRect);
                insetForeground.draw(canvas);
                // Undoes the scroll translation so the rest of the draw pass is unaffected.
                canvas.restoreToCount(state);
            }
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Keeps its own copy, so later changes to the caller's Rect don't move the strips.
        this.insets = new Rect(insets);
        setWillNotDraw(insetForeground == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true without calling super consumes the insets and applies no padding, so
        // children extend under the system bars where the scrim covers them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // As callback the view redraws when the drawable asks; the link is removed on detach so
        // the drawable keeps no reference to a detached view.
        if (insetForeground != null) insetForeground.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (insetForeground != null) insetForeground.setCallback(null);
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface InsetsCallback {
    }
}
