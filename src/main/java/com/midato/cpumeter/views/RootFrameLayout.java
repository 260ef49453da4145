package com.midato.cpumeter.views;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.WindowInsetsCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.midato.cpumeter.R;
import com.midato.cpumeter.TheApplication;
import com.midato.cpumeter.utilities.SC;

/**
 * Root view that draws the status bar background and pads its children below the status bar.
 */

public final class RootFrameLayout extends FrameLayout implements View.OnSystemUiVisibilityChangeListener,
        android.support.v4.view.OnApplyWindowInsetsListener {
    private int status_bar_height;

    /**
     * Creates a new root frame layout.
     *
     * @param context   The context used by the layout.
     */
    public RootFrameLayout(final Context context) {
        this(context, null);
    }

    /**
     * Creates a new root frame layout.
     *
     * @param context   The context used by the layout.
     * @param atts      The xml attributes.
     */
    public RootFrameLayout(final Context context, final AttributeSet atts) {
        this(context, atts, 0);
    }

    /**
     * Creates a new root frame layout.
     *
     * @param context   The context used by the layout.
     * @param atts      The xml attributes.
     * @param defStyle  The default style for this root frame layout.
     */
    public RootFrameLayout(final Context context, final AttributeSet atts, final int defStyle) {
        super(context, atts, defStyle);
        init();
    }

    /**
     * Sets up the status bar background and the window insets handling.
     */
    private void init() {
        // The OS is pre-Kitkat, we don't need to do anything here.
        if (!SC.isGTEKitKat())
            return;
        // KitKat delivers no insets, so the height comes from the platform dimen. Later versions
        // wait for onApplyWindowInsets, and Integer.MIN_VALUE marks that no inset has arrived yet.
        status_bar_height = SC.isKitKat() ? RootFrameLayout.getStatusBarHeight() : Integer.MIN_VALUE;
        // To retrieve a resources for status bar color.
        final TypedValue typedValue = new TypedValue();
        // Resolves the color from the theme attribute.
        getContext().getTheme().resolveAttribute(SC.isKitKat() ? R.attr.colorPrimary : R.attr.colorPrimaryDark, typedValue, true);
        // The view background serves as the status bar color, and draw limits it to the status bar
        // strip.
        this.setBackgroundColor(typedValue.data);
        // Lays the content out behind the status bar.
        super.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        ViewCompat.setOnApplyWindowInsetsListener(this, this);
        // Listening on the window's decor view lets fullscreen toggles re-pad the children.
        TheApplication.getAppController(getContext()).getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
    }
    /**
     * Sets the background color of the status bar.
     *
     * @param color The color of the status bar.
     */
    public final void setStatusBarColor(final int color) {
        if (SC.isGTEKitKat())
            super.setBackgroundColor(color);
    }
    /**
     * Re-applies the status bar padding to the child views when the system UI visibility changes.
     *
     * @param visibility    Can be SYSTEM_UI_FLAG_LOW_PROFILE, FULLSCREEN, VISIBLE, LAYOUT_STABLE, etc.
     */
    @Override
    public final void onSystemUiVisibilityChange(final int visibility) {
        if (SC.isGTEKitKat())
            applyInsetsToChildren();
    }
    /**
     * Takes the top inset as the status bar height, pads the children and passes the insets
     * on to drawer layouts. The system window insets are consumed.
     *
     * {@inheritDoc}
     */
    @Override
    public final WindowInsetsCompat onApplyWindowInsets(final View view, final WindowInsetsCompat windowInsetsCompat) {
        // The top inset replaces any earlier height, including the Integer.MIN_VALUE placeholder.
        status_bar_height = windowInsetsCompat.getSystemWindowInsetTop();
        applyInsetsToChildren();
        // applyInsetsToChild skips drawer layouts, so they receive the insets directly here.
        int i = super.getChildCount();
        while (i-- > 0) {
            final View child = super.getChildAt(i);
            if (child instanceof DrawerLayout) {
                ViewCompat.dispatchApplyWindowInsets(child, windowInsetsCompat);
            }
        }
        // Consuming the insets stops them from being passed further down again.
        return windowInsetsCompat.consumeSystemWindowInsets();
    }
    /**
     * Adds a child view. We do handle the WindowInsets here.
     * {@inheritDoc}
     */
    @Override
    public void addView(final View child, final int index, final ViewGroup.LayoutParams params) {
        // init has already run in the constructor, so status_bar_height is set before inflated
        // children arrive here.
        if (SC.isGTEKitKat()) {
            applyInsetsToChild(child);
            if (child instanceof DrawerLayout) {
                // The drawer doesn't draw its own status bar background.
                final DrawerLayout drawerLayout = (DrawerLayout) child;
                drawerLayout.setStatusBarBackground(null);
                // KitKat gets no insets, so the drawer content is padded by hand and the drawer
                // panel is kept from fitting system windows. The drawer must already hold both
                // children.
                if (SC.isKitKat()) {
                    drawerLayout.setFitsSystemWindows(false);
                    drawerLayout.getChildAt(0).setPadding(0, status_bar_height, 0, 0);
                    drawerLayout.getChildAt(1).setFitsSystemWindows(false);
                }
            }
        }
        super.addView(child, index, params);
    }
    private void applyInsetsToChildren() {
        for (int i = super.getChildCount(); i-- > 0; )
            applyInsetsToChild(super.getChildAt(i));
    }
    @SuppressWarnings("deprecation")
    private void applyInsetsToChild(final View view) {
        if (view instanceof DrawerLayout)
            return;
        // This checks the root's own flags. With FULLSCREEN set the status bar is hidden and no
        // top padding is given.
        final boolean fits_system_window = ViewCompat.getFitsSystemWindows(view) && (super.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;
        if (SC.isGTELollipop()) {
            // Padding is left alone until the first insets arrive.
            if (status_bar_height == Integer.MIN_VALUE)
                return;
            // Every side but the top is reset to 0.
            view.setPadding(0, fits_system_window ? status_bar_height : 0, 0, 0);
        } else {
            view.setPadding(0, fits_system_window ? status_bar_height : 0, 0, 0);
        }
    }
    @Override
    public final void draw(final Canvas canvas) {
        // Limits the background to the status bar area.
        super.getBackground().setBounds(0, 0, getMeasuredWidth(), status_bar_height);
        super.draw(canvas);
    }

    /**
     * Gets status_bar's height.
     *
     * @return a status bar height
     */
    private static int getStatusBarHeight() {
        final int resourceId = SC.res.getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the dimen is absent, which gives a height of 0.
        return resourceId > 0 ? SC.res.getDimensionPixelSize(resourceId) : 0;
    }
}
