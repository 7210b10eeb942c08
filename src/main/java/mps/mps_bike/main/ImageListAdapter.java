/*
 * Supplies one ImageView per entry in an array of drawable resource IDs, using a view holder so
 * recycled views skip the lookup. The array is the caller's own, so setImageAt changes it for the
 * caller too. The selected index is only stored here for others to read.
 */
package mps.mps_bike.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import mps.mps_bike.R;

public class ImageListAdapter extends BaseAdapter {
	private    int  selectedIndex=-1;
    /**
     * Replaced on every getView call before use; this initial instance never backs a view.
     */
    private ImageHolder holder = new ImageHolder();
    private final LayoutInflater inflater;
	private final int[] imageIds;
	
	public ImageListAdapter(Context context, int[] list) {
		inflater = LayoutInflater.from(context);
		imageIds = list;
	}

	/**
	 * Out-of-range positions are ignored, and this method does not call notifyDataSetChanged.
	 */
	public void setImageAt(int pos, int image) {
		if(pos>=0 && pos<imageIds.length) {
			imageIds[pos] = image;
		}

	}

	public int getSelectedPosition() {
        return selectedIndex;
    }

    public void setSelectedPosition(int position) {
        selectedIndex = position;
    }


	@Override
	public int getCount() {
		return imageIds.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed resource ID, or null outside the array.
		if (position < imageIds.length && position >= 0) {
			return imageIds[position];
		}else{
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the item ID.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view gets its own holder; a non-null convertView is reused with its holder. Either
		// way the image for this position is set.
		if(convertView == null){
			convertView = inflater.inflate(R.layout.horizontallistview_item,
					null);
			holder = new ImageHolder();
			holder.imageView = convertView.findViewById(R.id.iv_pic);
			convertView.setTag(holder);
		}else{
			holder = (ImageHolder) convertView.getTag();
		}		
		holder.imageView.setImageResource(imageIds[position]);
		return convertView;
	}

    private static class ImageHolder {
		private ImageView imageView;
	}

}
