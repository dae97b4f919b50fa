/*
 * Shows a swipeable gallery of images with captions and optional links, all taken from the
 * launching intent. getBundle sets the layout, prefixes each file name with the base path, and
 * copies texts and links; if the required extras are missing or the counts disagree, onCreate
 * finishes the activity instead. A touch listener tells taps from swipes, and each tap flips the
 * menu bar in or out while telling the adapter to hide or show captions to match. The header
 * buttons and the system back key all go to InfographicHelper.
 */
package dk.teltatix.kalklandet.gallery;

import android.app.Activity;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Gallery;

import dk.teltatix.kalklandet.Const;
import dk.teltatix.kalklandet.InfographicHelper;
import dk.teltatix.kalklandet.PrefHandler;
import dk.teltatix.kalklandet.R;

import java.util.List;

public class GalleryActivity extends Activity
{
	private CustomGalleryAdapter adapter;
	private String[] images;
	private String[] links;
	private String[] texts;
	/**
	 * Tracks whether the menu bar is showing; galleryClicked flips it on every tap.
	 */
	private boolean shown = true;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// getBundle also calls setContentView, so it must run before any findViewById below.
		if (!getBundle())
		{
			finish();

		}
		else
		{

			MyGallery gallery = (MyGallery) findViewById(R.id.galleryView1);

			adapter = new CustomGalleryAdapter(this, texts, images, links);
			gallery.setAdapter(adapter);

			// Lets selection callbacks fire while a fling is still moving, not only once it
			// settles.
			gallery.setCallbackDuringFling(true);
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
					// Returning false lets the gallery still scroll and fling on the same events,
					// and a completed tap still reaches it, so it ends its press and long-press.
					switch (event.getAction())
					{
					case MotionEvent.ACTION_DOWN:
						down = true;
						// Each gesture starts as a possible tap; one move farther than
						// Const.MAX_MOVE_DIST from downPoint, measured by InfographicHelper.dist,
						// turns it into a swipe for the rest of that gesture.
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

		// Images and texts are required; links and the back title are optional.
		if (b != null && b.containsKey("GALLERY_IMAGES") && b.containsKey("GALLERY_TEXTS_ARRAY"))
		{
			List<String> fileNames = b.getStringArrayList("GALLERY_IMAGES");

			if (fileNames != null)
			{
				images = new String[fileNames.size()];

				for (int i = 0; i < fileNames.size(); i++)
				{
					images[i] = PrefHandler.getBasePath(this, true) + fileNames.get(i);
				}

				List<String> textArray = b.getStringArrayList("GALLERY_TEXTS_ARRAY");

				// A text list of a different length from the image list rejects the whole gallery,
				// because the adapter reads texts by the same position as images.
				if (textArray == null || textArray.size() != fileNames.size())
				{
					return false;
				}
				else
				{
					texts = new String[textArray.size()];
					
					for (int i = 0; i < textArray.size(); i++)
					{
						texts[i] = textArray.get(i);
					}
					
					List<String> linkArray = b.getStringArrayList("GALLERY_LINKS_ARRAY");
					// A missing or mismatched link list is dropped, leaving links null so caption
					// taps do nothing.
					if(linkArray != null && linkArray.size() == fileNames.size())
					{
						links = new String[linkArray.size()];
						
						for(int i = 0; i < linkArray.size(); i++)
						{
							links[i] = linkArray.get(i);
						}
					}
					
					String back_title = b.getString("BACK_TITLE");
					if (back_title != null)
					{
						((Button) findViewById(R.id.top_back_button)).setText(back_title);
					}

					return true;
				}
			}
		}

		return false;
	}

	private void galleryClicked()
	{
		// Read from the gallery at the moment of the tap and handed to the adapter with the new
		// caption state.
		int pos = ((Gallery) findViewById(R.id.galleryView1)).getSelectedItemPosition();

		if (shown)
		{
			adapter.setVisibility(false, pos);
			findViewById(R.id.menuBar).setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.out_top));
			findViewById(R.id.menuBar).setVisibility(View.GONE);
			shown = false;
		}
		else
		{
			adapter.setVisibility(true, pos);
			findViewById(R.id.menuBar).setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.in_top));
			findViewById(R.id.menuBar).setVisibility(View.VISIBLE);
			shown = true;
		}

		// Rebinds the pages so the adapter's new caption flag shows up on screen.
		adapter.notifyDataSetChanged();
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

	/**
	 * Matches the top back button, so the system back key and that button leave the same way.
	 */
	public void onBackPressed()
	{
		InfographicHelper.infographicBackButton(this);
	}
}
