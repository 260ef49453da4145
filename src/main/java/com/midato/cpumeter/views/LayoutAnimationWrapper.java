/*
 * A FrameLayout that slides itself into place. setXFraction and setYFraction position the view as
 * a fraction of its own laid-out size, measured from the left or top (NORMAL) or back from the
 * parent's right or bottom edge (REVERSE). onLayout records its own size and the parent's size in
 * Dimensions, which those setters depend on; until the sizes are positive they park the view at
 * -9999. Views added without an index are placed before the child tagged "~". onLayout places
 * children like FrameLayout, except the last child, which covers the combined bounds of the
 * others.
 */
package com.midato.cpumeter.views;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public final class LayoutAnimationWrapper extends FrameLayout
{
	public static final class Type
	{
		public static final int NORMAL = 1;
		public static final int REVERSE = 2;
	}

	private final int type;

	/**
	 * Set only when a REVERSE vertical fraction is exactly 1.0; onLayout then realigns the view
	 * when its sizes change.
	 */
	private boolean request_animation;
	/**
	 * All sizes stay -1 until the first onLayout.
	 */
	private Dimensions dim;

	public LayoutAnimationWrapper(Context c)
	{
		this(c, Type.NORMAL);
	}

	public LayoutAnimationWrapper(Context c, int type)
	{
		super(c);

		this.type = type;
		request_animation = false;
		dim = new Dimensions();
	}

	/**
	 * Before layout the width is 0, so float division gives NaN or Infinity rather than throwing.
	 */
	public final float getXFraction() {return getX() / getWidth();}

	public final void setXFraction(float fraction)
	{
		// Width 300, fraction 0.5: NORMAL gives x=150; REVERSE in a 1000px parent gives 850, and
		// fraction 1 gives 700, flush with the parent's right edge.
		if(type == Type.NORMAL)
			setX(dim.width > 0 ? fraction * dim.width : -9999);
		else
			setX(dim.width > 0 && dim.parent_width > 0 ?
					dim.parent_width - fraction * dim.width : -9999);
	}

	public final float getYFraction() {return getY() / getHeight();}

	public final void setYFraction(float fraction)
	{
		if(type == Type.NORMAL)
			setY(dim.height > 0 ? fraction * dim.height : -9999);
		else
		{
			// Height 200, parent 1000, fraction 1 gives y=800, and later size changes are
			// animated.
			request_animation = fraction == 1.0f;

			setY(dim.height > 0 && dim.parent_height > 0 ?
					dim.parent_height - fraction * dim.height : -9999);
		}
	}

	@Override
	public void addView(View v, int index, ViewGroup.LayoutParams params)
	{
		// Nested wrappers always go last and ignore the index; other views default to just before
		// the dim view.
		if(v instanceof LayoutAnimationWrapper) super.addView(v, -1, params);
		else super.addView(v, index == -1 ? getDimViewIndex() : index, params);
	}

	@Override
	protected boolean addViewInLayout(View v, int index, ViewGroup.LayoutParams params,
									  boolean preventRequestLayout)
	{
		// Same placement rule as addView, for adds made during layout.
		if(v instanceof LayoutAnimationWrapper) return super.addViewInLayout(v, -1, params,
				preventRequestLayout);
		else return super.addViewInLayout(v, index == -1 ? getDimViewIndex() : index, params,
				preventRequestLayout);
	}

	@Override
	public final void removeAllViews() {removeViews(0, getDimViewIndex());}

	// index of the last child tagged "~" (the dim view), or the child count if none
	private int getDimViewIndex()
	{
		int j = getChildCount();

		while(j-- > 0) if("~".equals(getChildAt(j).getTag())) return j;

		return getChildCount();
	}

	@Override
	protected final void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		// change runs first and always, so the stored sizes update even when no animation is
		// requested. The translation moves the bottom edge to parent_height.
		if(dim.change(getWidth(), getHeight(), ((View) getParent()).getWidth(),
				((View) getParent()).getHeight()) && request_animation)
			animate().translationY(dim.parent_height - dim.height - getTop()).setDuration(100)
					.start();

		final int count = getChildCount();

		// A single child gets plain FrameLayout placement.
		if(count == 1)
		{
			super.onLayout(changed, left, top, right, bottom);

			return;
		}

		final int parent_left = getPaddingLeft();
		final int parent_right = right - left - getPaddingRight();
		final int parent_top = getPaddingTop();
		final int parent_bottom = bottom - top - getPaddingBottom();

		// min_right tracks the smallest child left, max_left the largest right, min_bottom the
		// smallest top and max_top the largest bottom. They start from the opposite edges so the
		// first child sets them. GONE children do not count.
		int max_left = parent_left;
		int min_right = parent_right;
		int max_top = parent_top;
		int min_bottom = parent_bottom;

		for(int i = 0; i < count; i++)
		{
			final View child = getChildAt(i);

			if(child.getVisibility() == GONE) continue;

			// the last child covers the combined bounds of the children laid out before it
			if(i + 1 == count)
			{
				child.layout(min_right, min_bottom, max_left, max_top);

				continue;
			}

			final LayoutParams lp = (LayoutParams) child.getLayoutParams();
			final int width = child.getMeasuredWidth();
			final int height = child.getMeasuredHeight();
			int child_left;
			int childTop;
			int gravity = lp.gravity;

			// -1 is FrameLayout's unset gravity; it is treated as top-start.
			if(gravity == -1) gravity = Gravity.TOP | Gravity.START;

			// getLayoutDirection needs API 17; older versions have no RTL layout and resolve as LTR.
			final int layoutDirection = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ?
					View.LAYOUT_DIRECTION_LTR : getLayoutDirection();
			// Resolves START/END to LEFT/RIGHT for the current direction.
			final int absoluteGravity = Gravity.getAbsoluteGravity(gravity, layoutDirection);
			final int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;

			switch(absoluteGravity & Gravity.HORIZONTAL_GRAVITY_MASK)
			{
				case Gravity.CENTER_HORIZONTAL:
					// With a parent spanning 0..400, width 100 and no margins, the child starts at
					// x=150.
					child_left = (parent_right - parent_left - width) / 2 +
							parent_left + lp.leftMargin - lp.rightMargin;

					break;
				case Gravity.RIGHT:
					child_left = parent_right - width - lp.rightMargin;

					break;
				case Gravity.LEFT:
				default:
					child_left = parent_left + lp.leftMargin;
			}

			switch(verticalGravity)
			{
				case Gravity.TOP:
					childTop = parent_top + lp.topMargin;

					break;
				case Gravity.CENTER_VERTICAL:
					childTop = (parent_bottom - parent_top - height) / 2 +
							parent_top + lp.topMargin - lp.bottomMargin;

					break;
				case Gravity.BOTTOM:
					childTop = parent_bottom - height - lp.bottomMargin;

					break;
				default:
					childTop = parent_top + lp.topMargin;
			}

			if(child_left < min_right) min_right = child_left;

			if(child_left + width > max_left) max_left = child_left + width;

			if(childTop < min_bottom) min_bottom = childTop;

			if(childTop + height > max_top) max_top = childTop + height;

			child.layout(child_left, childTop, child_left + width, childTop + height);
		}
	}

	/**
	 * change returns true and stores the new values when any of the four differ. The first call
	 * always returns true, since -1 never matches a real size.
	 */
	private static final class Dimensions
	{
		private int parent_height;
		private int parent_width;
		private int height;
		private int width;

		private Dimensions()
		{
			parent_height = parent_width = height = width = -1;
		}

		private boolean change(int width, int height, int parent_width, int parent_height)
		{
			boolean unchanged = this.width == width && this.height == height &&
					this.parent_width == parent_width && this.parent_height == parent_height;

			if(!unchanged)
			{
				this.width = width;
				this.height = height;
				this.parent_width = parent_width;
				this.parent_height = parent_height;
			}

			return !unchanged;
		}
	}

}
