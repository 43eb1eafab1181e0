/*
 * Binds a list of Item entries and a parallel list of bitmaps to grid tiles: getView reuses the
 * recycled tile or inflates a new one, then fills its title, price and image from the entries at
 * the same position.
 */
package com.dalrovia.launcher;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomGridViewAdapter extends ArrayAdapter<Item> {

	Context context;
	int layoutResourceId;
	ArrayList<Item> data;
	/**
	 * Indexed in step with data, since getView reads bitmaps.get(position), so it must hold at
	 * least as many entries as data.
	 */
	ArrayList<Bitmap> bitmaps;

	public CustomGridViewAdapter(Context context, int layoutResourceId,
			ArrayList<Item> data, ArrayList<Bitmap> bitmaps) {
		super(context, layoutResourceId, data);
		this.context = context;
		this.layoutResourceId = layoutResourceId;
		this.data = data;
		this.bitmaps = bitmaps;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			// The cast means the context passed in must be an Activity; attachToRoot is false
			// because the grid adds the returned view itself.
			row = ((Activity) context).getLayoutInflater().inflate(
					layoutResourceId, parent, false);
		}
		Item item = data.get(position);
		((TextView) row.findViewById(R.id.item_text)).setText(item.getTitle());
		((TextView) row.findViewById(R.id.item_price)).setText(item.getPrice());
		((ImageView) row.findViewById(R.id.item_image))
				.setImageBitmap(bitmaps.get(position));
		return row;
	}
}
