/*
 * A RecyclerView that drops its adapter once it leaves the window; the constructors only forward
 * to the superclass, so it can be built in code or inflated from layout XML.
 */
package id.pritafen.dangdutkoplooffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView (aka <code>android.support.v7.widget.RecyclerView</code>) that releases its adapter
 * when detaching from the window.
 */
public class DetachingRecyclerView extends RecyclerView {

	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Passing null with true removes the adapter and recycles the current item views, so this
		// view stops referencing the adapter after detaching.
		swapAdapter(null, true);
	}

}
