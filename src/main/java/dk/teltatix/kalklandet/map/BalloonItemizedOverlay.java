/*
 * Extends ItemizedOverlay so that, when showPopup is set, a tap on a marker shows a balloon view
 * pinned at the item's point on the map. The balloon is inflated on the first tap and reused after
 * that. Each tap detaches it, fills in the texts and body click handler for the new item, and adds
 * it back.
 */
package dk.teltatix.kalklandet.map;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import dk.teltatix.kalklandet.R;

/**
 * Markers that, with showPopup, show a balloon with the tapped item's title and snippet over the
 * map. A tap on the balloon calls onBalloonTap; its close button hides it.
 */
public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {
	private MapView mapView;
	private boolean showPopup;
	private View balloon;

	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView, boolean showPopup) {
		super(defaultMarker);
		this.mapView = mapView;
		this.showPopup = showPopup;
	}

	/**
	 * Subclasses override this to act on taps on the balloon body; the default does nothing and
	 * returns false.
	 */
	protected boolean onBalloonTap(int index, Item item) {
		return false;
	}

	@Override
	protected boolean onTap(final int index) {
		// Without popups the tap is left unhandled, so it passes on.
		if (!showPopup)
			return false;

		final Item item = getItem(index);
		if (balloon == null) {
			balloon = LayoutInflater.from(mapView.getContext()).inflate(R.layout.balloon_overlay, mapView, false);
			balloon.findViewById(R.id.close_img_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					balloon.setVisibility(View.GONE);
				}
			});
		}
		// Removing the view before addView keeps the one shared balloon from being added to the
		// map twice.
		mapView.removeView(balloon);

		((TextView) balloon.findViewById(R.id.balloon_item_title)).setText(item.getTitle());
		((TextView) balloon.findViewById(R.id.balloon_item_snippet)).setText(item.getSnippet());
		// The listener is replaced on every tap, so it reports the item now shown and not the one
		// tapped first.
		balloon.findViewById(R.id.balloon_inner_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBalloonTap(index, item);
			}
		});

		balloon.setVisibility(View.VISIBLE);
		mapView.addView(balloon, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER));
		return true;
	}
}
