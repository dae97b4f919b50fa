/*
 * A Gallery subclass that adds only the two-argument constructor the layout inflater calls; all
 * scrolling comes from Gallery.
 */
package dk.teltatix.kalklandet.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The Gallery of gallery_layout. Its onFling is public, so TimelineGalleryActivity can start the
 * timeline moving without a gesture.
 */
public class MyGallery extends Gallery {

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
