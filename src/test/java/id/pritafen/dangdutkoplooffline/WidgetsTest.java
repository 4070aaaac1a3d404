/*
 * Robolectric tests that measure, lay out, draw and attach the app's custom views in a simulated
 * Android environment, then check sizing, inset painting, adapter release, focus and Glide's
 * decode format. Each test builds its own views. Tests that need a window or focus first create an
 * Activity and set a content view. Methods that may not be public are reached by reflection.
 */
package id.pritafen.dangdutkoplooffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	@Test
	public void aspectRatioImageViewSetsItsHeightFromTheImageRatio() {
		// With adjustBy set to height, the view keeps the measured width and derives the height
		// from the image's proportions.
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjustBy, "height").build();
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
		ColorDrawable image = new ColorDrawable(Color.RED) {
			@Override public int getIntrinsicWidth() { return 200; }
			@Override public int getIntrinsicHeight() { return 150; }
		};
		view.setImageDrawable(image);
		// Width is fixed at 400 and height may grow up to 1000, so the image ratio decides the
		// height: 400 × 150 / 200 = 300.
		view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
		assertEquals(400, view.getMeasuredWidth());
		assertEquals(300, view.getMeasuredHeight());
		// A reference view beside it in a shown screen, not above it, limits nothing.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout root = new FrameLayout(activity);
		View sibling = new View(activity);
		sibling.setId(R.id.recycler);
		root.addView(sibling);
		view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.adjustBy, "height")
				.addAttribute(R.attr.relativeTo, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build());
		view.setImageDrawable(image);
		root.addView(view);
		// The content view is set before measuring, so the reference id is resolved in a shown
		// screen, as the comment above requires.
		activity.setContentView(root);
		view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
		// The expected height is the same 300 as for the unattached view, so neither relativeTo
		// nor widthRatio changed the result.
		assertEquals(300, view.getMeasuredHeight());
	}

	@Test
	public void scrimInsetsLayoutsPaintTheInsetsOnceTheyArrive() throws Exception {
		// The opaque blue given here is the colour the bitmap check below expects in the inset
		// band.
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ff0000ff").build();
		ViewGroup[] layouts = {
				new ScrimInsetsFrameLayout(RuntimeEnvironment.getApplication(), attrs),
				new ScrimInsetsLinearLayout(RuntimeEnvironment.getApplication(), attrs),
				new ScrimInsetsRelativeLayout(RuntimeEnvironment.getApplication(), attrs) };
		for (ViewGroup layout : layouts) {
			// Before any insets arrive, each layout is expected to skip drawing.
			assertTrue(layout.willNotDraw());
			layout.layout(0, 0, 100, 100);
			// getDeclaredMethod only finds methods the class declares itself, so each scrim layout
			// must override fitSystemWindows; an inherited one would throw NoSuchMethodException.
			Method fit = layout.getClass().getDeclaredMethod("fitSystemWindows", Rect.class);
			assertEquals(true, fit.invoke(layout, new Rect(0, 10, 0, 0)));
			assertFalse(layout.willNotDraw());
			Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
			layout.draw(new Canvas(bitmap));
			// A top inset of 10 puts y = 5 inside the painted band and y = 50 below it, where
			// nothing is drawn and the pixel stays 0.
			assertEquals(Color.BLUE, bitmap.getPixel(50, 5));
			assertEquals(0, bitmap.getPixel(50, 50));
		}
	}

	@Test
	public void detachingRecyclerViewLetsGoOfItsAdapter() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
		// A layout manager and a one-item adapter give the recycler real content to lay out while
		// it is attached.
		recycler.setLayoutManager(new LinearLayoutManager(activity));
		recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
				return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
			}
			@Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
			@Override public int getItemCount() { return 1; }
		});
		FrameLayout root = new FrameLayout(activity);
		activity.setContentView(root);
		root.addView(recycler);
		// Removing the view detaches it from the window, and the adapter is expected to be cleared
		// at that point.
		root.removeView(recycler);
		assertNull(recycler.getAdapter());
	}

	@Test
	public void scrollingTextViewKeepsFocusForItsMarquee() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ScrollingTextView title = new ScrollingTextView(activity);
		View other = new TextView(activity);
		other.setFocusable(true);
		FrameLayout root = new FrameLayout(activity);
		root.addView(title);
		root.addView(other);
		activity.setContentView(root);
		other.requestFocus();
		// The other view already holds focus and the window reports focus lost, yet the title must
		// still report itself focused.
		title.onWindowFocusChanged(false);
		assertTrue(title.isFocused());
	}

	@Test
	public void glideTakesTheDecodeFormatOfGlideConfiguration() throws Exception {
		Object glide = com.bumptech.glide.Glide.get(RuntimeEnvironment.getApplication());
		Method decodeFormat = glide.getClass().getDeclaredMethod("getDecodeFormat");
		// setAccessible lets the reflective call run even if the method is not public.
		decodeFormat.setAccessible(true);
		assertEquals(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
	}
}
