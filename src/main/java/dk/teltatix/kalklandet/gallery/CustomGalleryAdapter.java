/*
 * Feeds a horizontally paged gallery one page per image file path, decoding each bitmap from disk
 * every time a page is bound and stretching it to the page. When caption texts are given, each
 * page also shows an "n/total" counter and its caption, and tapping the caption hands that page's
 * link to InfographicHelper. setVisibility only stores a flag that getView reads, so a caller must
 * make the gallery rebind its pages (for example with notifyDataSetChanged) before hiding or
 * showing captions takes effect.
 */
package dk.teltatix.kalklandet.gallery;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dk.teltatix.kalklandet.InfographicHelper;
import dk.teltatix.kalklandet.R;

public class CustomGalleryAdapter extends BaseAdapter
{
	private String[] images;
	private String[] texts = null;
	/**
	 * Static, so each constructor call replaces the inflater that every instance uses.
	 */
	private static LayoutInflater inflater = null;
	private boolean visible = true;
	private Activity context;
	private String[] links = null;

	public CustomGalleryAdapter(Activity context, String[] texts, String[] images, String[] links)
	{
		this.images = images;
		this.texts = texts;
		this.links = links;
		this.context = context;
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Leaves context and links null; the caption click handler only reads context when links is
	 * non-null, so captions built here open nothing.
	 */
	public CustomGalleryAdapter(Context context, String[] texts, String[] images)
	{
		this.images = images;
		this.texts = texts;

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Each position is its own view type, so a recycled convertView is only ever handed back for
	 * the same position. This stays valid because positions run 0..images.length-1, inside
	 * getViewTypeCount().
	 */
	public int getItemViewType(int position)
	{
		return position;
	}

	public int getViewTypeCount()
	{
		return images.length;
	}

	public int getCount()
	{
		return images.length;
	}

	public Object getItem(int position)
	{
		// Builds a fresh view with no parent rather than returning stored data, so each call
		// decodes the image file again.
		return getView(position, null, null);
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
		if (convertView == null)
			v = inflater.inflate(R.layout.gallery_image, null);

		ImageView img = (ImageView) v.findViewById(R.id.img);

		TextView number = (TextView) v.findViewById(R.id.gallery_numberText);

		View wrapper = v.findViewById(R.id.gallery_textWrapper);
		
		// A null texts array means no captions at all; otherwise texts is read by position and
		// must be at least as long as images.
		if (texts == null)
		{
			wrapper.setVisibility(View.GONE);
		}
		else
		{
			wrapper.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// links is indexed by position, so it must be null or exactly as long as
					// images. An empty entry means the page has no target.
					if(links != null && !links[position].equals(""))
					{
						InfographicHelper.finishInfographic(context, links[position]);
					}
				}
			});
				
			if (visible)
			{
				// For example, position 2 of 5 images reads "3/5".
				number.setText((position + 1) + "/" + images.length);

				wrapper.setVisibility(View.VISIBLE);
			}
			else
			{
				wrapper.setVisibility(View.GONE);
			}

			TextView description = (TextView) v.findViewById(R.id.gallery_description);
			description.setText(texts[position]);
		}

		// decodeFile yields null when the file can't be decoded, which leaves the page without an
		// image.
		Bitmap bm = BitmapFactory.decodeFile(images[position]);

		img.setImageBitmap(bm);
		img.setScaleType(ImageView.ScaleType.FIT_XY);

		return v;
	}

	public void setVisibility(boolean visible, int animationPosition)
	{
		this.visible = visible;
	}
}
