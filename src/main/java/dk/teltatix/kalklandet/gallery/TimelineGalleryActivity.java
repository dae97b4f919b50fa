/*
 * Shows a swipeable timeline of images only, loaded from the file names in the launching intent,
 * with no captions or links. The adapter is given null texts, so it hides every caption area, and
 * a tap only slides the menu bar in or out. When it opens, the gallery is started moving by a
 * single programmatic fling. getBundle sets the layout and builds the full image paths; without
 * them the activity finishes at once.
 */
package dk.teltatix.kalklandet.gallery;

import android.app.Activity;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import dk.teltatix.kalklandet.Const;
import dk.teltatix.kalklandet.InfographicHelper;
import dk.teltatix.kalklandet.PrefHandler;
import dk.teltatix.kalklandet.R;

import java.util.List;

public class TimelineGalleryActivity extends Activity
{
	private CustomGalleryAdapter adapter;
	private String[] images;
	private boolean shown = true;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// getBundle sets the content view, so the gallery lookup below relies on it running first.
		if (!getBundle())
		{
			finish();
		}
		else
		{
			MyGallery gallery = (MyGallery) findViewById(R.id.galleryView1);

			// Null texts hide every caption area, so there is nothing for a tap to update in the
			// adapter.
			adapter = new CustomGalleryAdapter(this, null, images);
			gallery.setAdapter(adapter);

			// Selection callbacks wait until a fling settles instead of firing during it.
			gallery.setCallbackDuringFling(false);

			// Calls the fling handler directly with a horizontal velocity of -1100, no vertical
			// speed and null events, so the timeline is already scrolling when the screen opens.
			gallery.onFling(null, null, -1100, 0);
			// A tap that moves no more than 5 px toggles the menu bar
			gallery.setOnTouchListener(new View.OnTouchListener()
			{
				private static final int CLICK = 0;
				private static final int NONE = 1;

				private boolean down = false;
				private int mode = NONE;
				private PointF downPoint = new PointF(0, 0);
				
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					// Returning false leaves scroll and fling handling to the gallery. A completed
					// tap still reaches it, so it ends its press and long-press.
					switch (event.getAction())
					{
					case MotionEvent.ACTION_DOWN:
						down = true;
						// Each gesture starts as a possible tap and becomes a swipe once a move
						// goes farther than Const.MAX_MOVE_DIST from where it began.
						mode = CLICK;
						downPoint = new PointF(event.getX(), event.getY());
						break;

					case MotionEvent.ACTION_MOVE:
						if (InfographicHelper.dist(new PointF(event.getX(), event.getY()), downPoint) > Const.MAX_MOVE_DIST)
						{
							mode = NONE;
						}
						break;

					case MotionEvent.ACTION_UP:
						if (down)
						{
							if (mode == CLICK)
							{
								down = false;
								mode = NONE;
								galleryClicked();
								return false;
							}
						}
						mode = NONE;
						down = false;
						break;
					}
					return false;
				}
			});
		}
	}

	private boolean getBundle()
	{
		setContentView(R.layout.gallery_layout);

		Bundle b = getIntent().getExtras();

		// Only the image list is required here; any text or link extras are ignored.
		if (b != null && b.containsKey("GALLERY_IMAGES"))
		{
			List<String> fileNames = b.getStringArrayList("GALLERY_IMAGES");

			if (fileNames != null)
			{
				images = new String[fileNames.size()];

				for (int i = 0; i < fileNames.size(); i++)
				{
					// Each entry becomes the base path plus the file name as sent in the intent.
					images[i] = PrefHandler.getBasePath(this, true) + fileNames.get(i);
				}

				String back_title = b.getString("BACK_TITLE");
				if (back_title != null)
				{
					((Button) findViewById(R.id.top_back_button)).setText(back_title);
				}
				return true;
			}

		}

		return false;
	}

	public void onBackPressed()
	{
		InfographicHelper.infographicBackButton(this);
	}

	public void buttonClicked(View v)
	{
		switch (v.getId())
		{
		// Both the top home button and the menu button lead to the same home call.
		case R.id.top_k_button:
			InfographicHelper.finishInfographicToHome(this);
			break;
		case R.id.top_menuButton:
			InfographicHelper.finishInfographicToHome(this);
			break;
		case R.id.top_back_button:
			InfographicHelper.infographicBackButton(this);
			break;
		}
	}

	private void galleryClicked()
	{
		// Unlike the captioned gallery, this only moves the menu bar and does not touch the
		// adapter.
		if (shown)
		{
			findViewById(R.id.menuBar).setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.out_top));
			findViewById(R.id.menuBar).setVisibility(View.GONE);
			shown = false;
		}
		else
		{
			findViewById(R.id.menuBar).setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.in_top));
			findViewById(R.id.menuBar).setVisibility(View.VISIBLE);
			shown = true;
		}
	}
}
