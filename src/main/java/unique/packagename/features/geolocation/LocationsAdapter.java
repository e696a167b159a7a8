/*
 * List adapter that shows place results as rows with a name, an address and an icon loaded from
 * the place's icon URL.
 */
package unique.packagename.features.geolocation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.R;
import unique.packagename.util.imageloader.AppImageLoader;

class LocationsAdapter extends BaseAdapter {
	
	private List<PlaceItem> addresses = new ArrayList<PlaceItem>();
	private LayoutInflater mLayoutInflater;
	private ImageLoader mImageLoader = AppImageLoader.getInstance();
	
	/**
	 * Keeps a reference to the caller's list, not a copy, so changes the caller makes to it show
	 * up in the rows.
	 */
	public LocationsAdapter(Context ctx, List<PlaceItem> addresses) {
		this.addresses = addresses;
		mLayoutInflater = LayoutInflater.from(ctx);
	}
	

	/**
	 * Scans the whole list with equals, so with duplicates the last matching index wins. For
	 * example, the place at positions 1 and 3 gives 3. No match gives -1.
	 */
	public int getPlacePosition(PlaceItem place) {
		int result = -1;
		for (int i=0;i<addresses.size(); i++) {
			if (addresses.get(i).equals(place))
				result = i;
		}
		return result;
	}

	@Override
	public int getCount() {
		return addresses.size();
	}

	@Override
	public PlaceItem getItem(int position) {
		return addresses.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// New rows are inflated and their views looked up once. Recycled rows reuse the ViewHolder
		// stored in the view's tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();

			convertView = mLayoutInflater.inflate(R.layout.location_list_row, null);
			viewHolder.address = ((TextView) convertView.findViewById(R.id.map_row_address));
			viewHolder.name = ((TextView) convertView.findViewById(R.id.map_row_name));
			viewHolder.avatar = ((ImageView) convertView.findViewById(R.id.map_row_avatar));
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		convertView.setTag(viewHolder);

		PlaceItem placedetails = addresses.get(position);
		Log.d("MapActivity place details url: "+placedetails.getUrl());
		viewHolder.name.setText(placedetails.getName());
		viewHolder.address.setText(placedetails.getAddress());
		mImageLoader.displayImage(placedetails.getIconUrl(), viewHolder.avatar);
		return convertView;
	}

	@Override
	public boolean isEmpty() {
		return addresses.isEmpty();
	}

	/**
	 * Caches a row's child views so a recycled row skips findViewById.
	 */
	class ViewHolder {
		TextView address;
		TextView name;
		ImageView avatar;
	}

}
