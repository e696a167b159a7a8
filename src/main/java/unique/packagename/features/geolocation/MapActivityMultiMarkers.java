/*
 * Map screen showing one marker per location message in a single chat. The chat number and chat
 * type come from the starting intent. The type selects a CursorLoader over either the message or
 * group chat table. When the cursor arrives, each row with a known event factory becomes a marker.
 * The marker icon is a rendered view holding the sender's name, avatar and a relative time. The
 * camera is then fitted to the markers.
 */
package unique.packagename.features.geolocation;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;
import com.jalvatra.contacts.Contact;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;

import unique.packagename.R;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.LocationEventData;
import unique.packagename.events.entry.EntryProvider;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.ui.UIHelper;
import unique.packagename.util.StringUtils;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.PolicyOptionsChatFragment;

public class MapActivityMultiMarkers extends MapActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Rows for one number with subtype 1; the number is bound as the only argument.
	 */
	private static final String SELECTIONS_GROUP_CHAT = "number=? AND subtype in (1)";

	private static final String SELECTIONS_FREE_CHAT = "number=? AND subtype in (1)";
	
	public final static String SET_CONTACT_NUMBER = "contactnumber";
	public final static String SET_CHAT_TYPE = "chattype";

	private String mNumber;
	private PolicyOptionsChatFragment.ChatType chatType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    mNumber = getIntent().getStringExtra(SET_CONTACT_NUMBER);
	    chatType = (PolicyOptionsChatFragment.ChatType) getIntent().getExtras().get(SET_CHAT_TYPE);
	    chatType = (PolicyOptionsChatFragment.ChatType) getIntent().getSerializableExtra(SET_CHAT_TYPE);
	    // Chat type FREE_CHAT selects the message table; any other value, including a missing
	    // extra, selects group chat. The enum ordinal is the loader id, which onCreateLoader maps
	    // back through values().
	    EntryProvider.Type type = chatType == PolicyOptionsChatFragment.ChatType.FREE_CHAT ? EntryProvider.Type.MESSAGE : EntryProvider.Type.GROUP_CHAT;
	    getSupportLoaderManager().initLoader(type.ordinal(), null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		EntryProvider.Type type = EntryProvider.Type.values()[id];
		switch (type) {
		case MESSAGE:
		    return new CursorLoader(getContext(), EventsContract.Message.CONTENT_URI, EventsContract.DataColumns.PROJECTION, SELECTIONS_FREE_CHAT,
			    new String[] { mNumber }, "timestamp");
		case GROUP_CHAT:
		    return new CursorLoader(getContext(), EventsContract.GroupChat.CONTENT_URI, EventsContract.DataColumns.PROJECTION, SELECTIONS_GROUP_CHAT,
			    new String[] { mNumber }, "timestamp");
		case ALL:
		    return null;
		}
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		LocationEventData locationData;
		// The cursor is rewound before reading because it may already have been moved.
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			// Columns 6 and 7 hold type and subtype; rows that no factory handles are skipped.
			if (EventFactoryProvider.getFactoryByType(cursor.getInt(6), cursor.getInt(7)) == null) {
				Log.w("TAG", "Cannot found factory for type:" + cursor.getInt(6) + " and subtype:" + cursor.getInt(7));
				continue;
			}
			
			locationData = new LocationEventData(cursor);
			
			// Empty marker text is replaced by a single space.
			String locationText = StringUtils.isNullOrEmpty(locationData.getText())? " " : locationData.getText();
			Marker mMarker = mMap.addMarker(new MarkerOptions()
			.title(locationText)
			.icon(getBitmapDescriptorMarker(locationData))
            .position(new LatLng(locationData.getLatitude(), locationData.getLongitude())));
			askForAddresForMarker(mMarker);
			if (receivedMarkers == null)
				receivedMarkers = new LinkedList<Marker>();
			receivedMarkers.add(mMarker);
		}
		// Markers are added to receivedMarkers, which this code only creates when it is null.
		setZoomLevel(receivedMarkers);
	}
	
	/**
	 * With one marker, the camera centres on it at zoom 10. With several, the camera fits their
	 * bounds with 300 px of padding. With none, the camera is not moved.
	 */
	public void setZoomLevel(LinkedList<Marker> markers) {
		if (markers!=null && markers.size()==1) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(markers.get(0).getPosition(),10));
		} else if (markers!=null && markers.size()>1) {
        	
        	final LatLngBounds.Builder builder = LatLngBounds.builder();
        	for (int i=0; i<markers.size();i++) {
        		Marker mark = markers.get(i);
        		builder.include(mark.getPosition());
        	}
        	
        	// the map size is only known after layout
        	mapLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself only after moving the camera; while mMap is null
                    // it stays and retries on the next layout pass.
                    if(mMap != null){
                        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), findViewById(R.id.map).getWidth(), findViewById(R.id.map).getHeight(), 300));
                        mapLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
        	
        }
	}

	@Override
	protected void setupStartMoveCamera() {
	}

	  @Override
	  public void onLoaderReset(Loader<Cursor> loader) {
	  }
	  
	  /**
	   * IconGenerator draws the inflated marker view over a transparent background into a bitmap,
	   * which becomes the marker icon.
	   */
	  protected BitmapDescriptor getBitmapDescriptorMarker(LocationEventData ev) {
			
			IconGenerator markerView = new IconGenerator(this);
			markerView.setBackground(UIHelper.getDrawableProperWay(this,R.drawable.transparent_bg));
			markerView.setContentView(getMarkerView(ev));
			Bitmap bitmap = markerView.makeIcon();

			return BitmapDescriptorFactory.fromBitmap(bitmap);
		}
	  
	  	/**
	  	 * Outgoing events show the "me" label and the user's own avatar. Incoming events show the
	  	 * matched contact's name, or the raw display name if no contact matches. The second text
	  	 * view shows the relative time.
	  	 */
	  	private View getMarkerView(LocationEventData ev) {
			LayoutInflater layoutInflaterAndroid = getLayoutInflater();
			View mapMarkerView = layoutInflaterAndroid.inflate(R.layout.map_marker, null);
			Contact contact = fetchContact(ev.getDisplayName());
			TextView title;
			if (!ev.isIncoming()) {
				title = ((TextView) mapMarkerView.findViewById(R.id.map_title));
				title.setText(getString(R.string.message_me));
			} else {
				title = (TextView) mapMarkerView.findViewById(R.id.map_title);
				title.setText(contact != null ? contact.getDisplayName() : ev.getDisplayName());
			}
			title = (TextView) mapMarkerView.findViewById(R.id.map_address);
			title.setText(formatTime(new Date(ev.getTimestamp())));
			setAvatar(contact, (ImageView) mapMarkerView.findViewById(R.id.map_marker_avatar), ev);
			return mapMarkerView;
		  }
		  
		  private void setAvatar(Contact contact, ImageView avatartImageView, LocationEventData ev) {
				if (ev.isIncoming())
					if (contact != null)
						avatartImageView.setImageBitmap(AppImageLoader.getInstance().loadPhotoSync(contact.getThumbnailUri(), getContext(), contact.getDisplayName()));
					else
						avatartImageView.setImageBitmap(AppImageLoader.getInstance().loadPhotoSync(null, getContext(), ev.getDisplayName()));
				else
					setMyOwnAvatarImage(avatartImageView);
			}
		  
		  private void setMyOwnAvatarImage(ImageView holderAvatar) {
				String getMyAvatarUri = AvatarManager.getInstance().getMyAvatarUri();
				holderAvatar.setImageBitmap(AppImageLoader.getInstance().loadPhotoSync(getMyAvatarUri, getContext(), getString(R.string.message_me)));
			}

		  /**
		   * The event's display name is what callers pass here as the phone number to look up.
		   */
		  private Contact fetchContact(String phoneNumber) {
			return ContactsDAOProvider.getProvider().fetchByPhoneNumber(phoneNumber, false);
		  }

	  
		/**
		 * Relative time at minute resolution against the current clock, for example "5 minutes
		 * ago".
		 */
		private String formatTime(Date date) {
			return DateUtils.getRelativeTimeSpanString(date.getTime(), Calendar.getInstance().getTimeInMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
		}

		@Override
		protected GoogleMap.InfoWindowAdapter getInfoWindowAdapter() {
			return null;
		}

}
