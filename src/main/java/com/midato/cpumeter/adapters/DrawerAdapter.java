/*
 * Drives the navigation drawer list: position 0 is a header, and each later position shows one
 * string from R.array.dr_list. Tapping a row either redirects the Controller to a screen fragment
 * or overlays content on the current FragmentScreen. It then posts this adapter as a Runnable so
 * the drawer closes 160 ms later. invalidate() reads the active fragment to pick the accent color
 * and header image and to mark its row, and onBindViewHolder paints from those fields. The
 * supported-features row runs a background check through SupportedFeaturesJob before its result is
 * shown.
 */
package com.midato.cpumeter.adapters;

import android.graphics.PorterDuff;
import android.os.Handler;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.midato.cpumeter.Controller;
import com.midato.cpumeter.R;
import com.midato.cpumeter.TheApplication;
import com.midato.cpumeter.fragments.FragmentScreen;
import com.midato.cpumeter.fragments.content.ChangeLogFragment;
import com.midato.cpumeter.fragments.content.DisclaimerFragment;
import com.midato.cpumeter.fragments.content.LoadingFragment;
import com.midato.cpumeter.fragments.content.SupportedFeaturesFragment;
import com.midato.cpumeter.fragments.screen.DonationsFragment;
import com.midato.cpumeter.fragments.screen.HomeFragment;
import com.midato.cpumeter.fragments.screen.PurchaseFragment;
import com.midato.cpumeter.fragments.screen.SettingsFragment;
import com.midato.cpumeter.services.ServiceWorker;
import com.midato.cpumeter.utilities.SC;
import com.midato.cpumeter.utilities.async.AsyncJob;
import com.midato.cpumeter.utilities.persistent.SupportedFeatures;

public class DrawerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Runnable {
	
	private Controller controller;
	
	private DrawerLayout drawer_layout;
	/**
	 * Accent color for the header and the active row. invalidate() sets it from the Home page
	 * index, or blue for Settings.
	 */
	private int color;
	private int header_background;
	/**
	 * Adapter position of the highlighted row, or Integer.MIN_VALUE when the current fragment has
	 * no row of its own.
	 */
	private int active_position;
	
	/**
	 * Row labels. The row at adapter position p shows list[p-1] because the header occupies
	 * position 0.
	 */
	private String[] list;
	
	private final static int  VIEW_TYPE_ROW		=  2;
	private final static int VIEW_TYPE_HEADER	=  1;

	/**
	 * These position constants are matched both against bound positions and against the click tag,
	 * so their values line up with the order of R.array.dr_list shifted by one for the header.
	 */
	private final static int POSITION_HOME						=  1;

	private final static int POSITION_DONATIONS					=  4;

	private final static int POSITION_HEADER					=  0;
	private final static int POSITION_PURCHASES					=  3;
	private final static int POSITION_SETTINGS					=  2;
	private final static int POSITION_CHANGE_LOG                =  6;
	private final static int POSITION_SUPPORTED_FEATURES		=  5;
	private final static int POSITION_DISCLAIMER                =  7;
	
	public DrawerAdapter(Controller controller, DrawerLayout drawer_layout) {
		super();

		this.controller   = controller;
		color             = SC.Color.BLUE;
		header_background = R.drawable.drawer_header_background_blue;
		active_position   = Integer.MIN_VALUE;
		
		list = SC.res.getStringArray(R.array.dr_list);
		this.drawer_layout = drawer_layout;
	}
	
	@Override
	public final int getItemCount() {
		// One header plus one row per label; for example, seven labels give eight items.
		return 1 + list.length;
	}

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int view_type) {
		switch(view_type) {
		case VIEW_TYPE_HEADER:
			return new ViewHolderHeader(parent);

		default:
			return new ViewHolderRow(parent);
		}
	}

	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		switch(position) {

			case POSITION_HEADER: {
				ViewHolderHeader h = (ViewHolderHeader) holder;
				h.itemView.setBackgroundColor(color);
				h.background.setImageResource(header_background);
				break;
			}

			default: {

				ViewHolderRow h = (ViewHolderRow) holder;
				// The position is stored as the tag so onClick can tell which row was tapped, even
				// after the view is recycled and rebound.
				h.itemView.setTag(position);
				h.text.setText(list[position-1]);

				// Only the row equal to active_position gets the accent color and active
				// background. Every other row is reset to gray, which matters because recycled
				// holders keep their previous styling.
				if(active_position == position) {
					h.text.setTextColor(color);
					h.image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					h.itemView.setBackgroundResource(SC.Color.HIGHLIGHT_WHITE_ACTIVE_BACKGROUND);
				} else {
					h.text.setTextColor(SC.Color.FOREGROUND_GRAY_LIGHT);
					h.image.setColorFilter(SC.Color.FOREGROUND_GRAY_LIGHT, PorterDuff.Mode.SRC_IN);
					h.itemView.setBackgroundResource(SC.Color.HIGHLIGHT_WHITE_BACKGROUND);
				}

				// Home, Settings, Purchases and Donations get a vector icon, tinted by the color
				// filter set above. The three text-only rows hide the image entirely.
				switch(position) {

					case POSITION_HOME:
						h.image.setVisibility(View.VISIBLE);
						h.image.setImageDrawable(VectorDrawableCompat.create(SC.res, R.drawable.vector_home, controller.getTheme()));
						break;

					case POSITION_SETTINGS:
						h.image.setVisibility(View.VISIBLE);
						h.image.setImageDrawable(VectorDrawableCompat.create(SC.res, R.drawable.vector_settings, controller.getTheme()));
						break;

					case POSITION_PURCHASES:
						h.image.setVisibility(View.VISIBLE);
						h.image.setImageDrawable(VectorDrawableCompat.create(SC.res, R.drawable.vector_purchases, controller.getTheme()));
						break;

					case POSITION_DONATIONS:
						h.image.setVisibility(View.VISIBLE);
						h.image.setImageDrawable(VectorDrawableCompat.create(SC.res, R.drawable.vector_donations, controller.getTheme()));
						break;

					case POSITION_SUPPORTED_FEATURES:
					case POSITION_CHANGE_LOG:
					case POSITION_DISCLAIMER:
						h.image.setVisibility(View.GONE);
						break;
				}
				break;
			}
		}
	}

	@Override
	public final int getItemViewType(int position) {
		return position==POSITION_HEADER ? VIEW_TYPE_HEADER : VIEW_TYPE_ROW;
	}
	
	/* OnClickListener */
    protected final class ViewHolderRow extends RecyclerView.ViewHolder implements View.OnClickListener {

		private AppCompatImageView image;
		private AppCompatTextView text;

		private ViewHolderRow(ViewGroup parent) {
			super(controller.getInflater().inflate(R.layout.adapter_drawer_row, parent, false));

			image = itemView.findViewById(R.id.image);
			text  = itemView.findViewById(R.id.text);

			// The holder handles its own clicks and reads the row from the tag set in
			// onBindViewHolder.
			itemView.setOnClickListener(this);
		}

		@Override
		public final void onClick(View view) {
			// POSITION_HOME has no case here, so tapping Home only closes the drawer.
			switch((int) view.getTag()) {

				case POSITION_SETTINGS:
					controller.redirect(SettingsFragment.newInstance(controller));
					break;

				case POSITION_PURCHASES:
					controller.redirect(PurchaseFragment.newInstance(controller));
					break;

				case POSITION_DONATIONS:
					controller.redirect(DonationsFragment.newInstance(controller));
					break;

				case POSITION_SUPPORTED_FEATURES: {
					// The loading overlay goes onto the current screen first. SupportedFeaturesJob
					// keeps this same fragment reference and replaces the overlay when the check
					// finishes.
					final FragmentScreen frag = controller.getFragmentScreen();
					frag.showContentFullWithTransparency(LoadingFragment.newInstance());
					AsyncJob.executeAsyncJob(new SupportedFeaturesJob(frag));
					break;
				}

				case POSITION_CHANGE_LOG:
					controller.getFragmentScreen().showContentFullWithTransparency(ChangeLogFragment.newInstance());
					break;

				case POSITION_DISCLAIMER:
					controller.getFragmentScreen().showContentFullWithTransparency(DisclaimerFragment.newInstance());
					break;
			}

			// Every tap, Home included, schedules run() after 160 ms on a Handler for the calling
			// thread, so the drawer shuts after the new screen or overlay has been requested.
			new Handler().postDelayed(DrawerAdapter.this, 160);
		}
    }
    
    /**
     * Runs SupportedFeatures.checkForSupportedFeatures off the UI thread. Back on the UI thread,
     * it restarts the service, reports the screen and shows the results.
     */
    private final class SupportedFeaturesJob extends AsyncJob<Object, Object, Object> {

        private FragmentScreen frag;

        private SupportedFeaturesJob(FragmentScreen frag) {
            super(controller);
            this.frag = frag;
        }

        @Override
        protected final Object runOnBackground(Object... input) {
            SupportedFeatures.checkForSupportedFeatures(controller);

            return null;
        }

        @Override
        protected final void runOnUI(Object output) {
            ServiceWorker.restart(controller);

            TheApplication.screen("Supported Features", controller);

            // hideContent drops the loading overlay placed at click time before the results
            // overlay goes up. A HomeFragment then also has its info refreshed.
            frag.hideContent();
            frag.showContentFullWithTransparency(SupportedFeaturesFragment.newInstance());

            if(frag instanceof HomeFragment)
                ((HomeFragment)frag).invalidateInfo();
        }
    }

    protected final class ViewHolderHeader extends RecyclerView.ViewHolder {

		private AppCompatImageView background;
    	
		private ViewHolderHeader(ViewGroup parent) {
			super(controller.getInflater().inflate(R.layout.adapter_drawer_header, parent, false));
			
		    ((AppCompatTextView) itemView.findViewById(R.id.version)).setText(SC.res.getString(R.string.ver) + " 4.6.3");
			background = itemView.findViewById(R.id.background);
		}
    }

	@Override
	public final void run() {
		// Posted from onClick; closes the drawer on the left edge.
		drawer_layout.closeDrawer(Gravity.LEFT);
	}
	
	public final void invalidate() {
		// The old position is kept so its row can be repainted without the highlight.
		int old = active_position;
		
		FragmentScreen frag = controller.getFragmentScreen();
		if(frag instanceof HomeFragment) {
			// Home page 1 selects red, page 2 selects green, and any other index selects blue. For
			// example, page index 2 gives SC.Color.GREEN and the green header drawable.
			switch(((HomeFragment)frag).getActivePageIndex()) {

				case 1:
					color             = SC.Color.RED;
					header_background = R.drawable.drawer_header_background_red;
					break;

				case 2:
					color             = SC.Color.GREEN;
					header_background = R.drawable.drawer_header_background_green;
					break;

				default:
					color             = SC.Color.BLUE;
					header_background = R.drawable.drawer_header_background_blue;
					break;
			}

			active_position = POSITION_HOME;
		} else if(frag instanceof SettingsFragment) {
			color = SC.Color.BLUE;
			header_background = R.drawable.drawer_header_background_blue;
			
			active_position = POSITION_SETTINGS;
		} else {
			// Any other fragment clears the highlight but keeps the last color and header image.
			active_position = Integer.MIN_VALUE;
		}

		// Rebinds the previous row to drop its highlight, the active row to add it, and the header
		// to pick up the color. An old value of MIN_VALUE is skipped because no row held it.
		if(old != Integer.MIN_VALUE)
			notifyItemChanged(old);
		
		notifyItemChanged(active_position);
		notifyItemChanged(POSITION_HEADER);
	}
}
