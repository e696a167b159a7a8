/*
 * Shows a Google map once fine-location permission is granted. The user can place one marker by
 * tapping, by searching or by picking a nearby place. The chosen markers, the camera zoom and any
 * place details are returned as the activity result. Control runs from onCreate through the
 * permission check to initMap and initUI, which request the map asynchronously; onMapReady then
 * reads the intent extras and installs the map listeners. Searches and nearby-place results go
 * through mHandler messages. mMarkers maps each current marker to its info-window flag and also
 * enables or disables the send button. Marker snippets are filled by background address lookups in
 * SetAddressToMarkerAsyncTask.
 */
package unique.packagename.features.geolocation;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jalvatra.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;
import unique.packagename.registration.RegistrationDialogProvider;

/**
 * This activity is responsible for enabling geolocation feature.
 */
public class MapActivity extends VippieActionBarActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
		GoogleMap.OnMapClickListener, GoogleMap.OnMyLocationChangeListener, OnMapReadyCallback, EasyPermissions.PermissionCallbacks, IGeolocationListener, PlacesWebApiHelper.IOnPlacesLoadedListener {

	/**
	 * Milliseconds to wait after the camera reaches the user's location before placing a marker
	 * there.
	 */
	private static final long MSG_MY_LOCATION_DELAY = 1000l;
	/**
	 * Zoom used by onMyLocationChange when centering on the user's own position.
	 */
	public static final float DEFAULT_ZOOM_LEVEL = 14f;

	/**
	 * INTENT_MARKERS_TO_SEND serves two roles: in the starting intent it is a boolean flag for
	 * send mode, and in the result intent it is the key for the marker list.
	 */
	public static final String INTENT_MARKERS_RECEIVED = "intent_received_markers";
	public static final String INTENT_MARKERS_TO_SEND = "intent_markers";
	public static final String INTENT_RECEIVED_ZOOM = "intent_zoom";

	/**
	 * Result extras set only when the location came from a nearby place, via FetchUrlForPlace.
	 */
	public static final String INTENT_PLACE_NAME = "intent_place_name";
	public static final String INTENT_PLACE_URL = "intent_place_url";
	public static final String INTENT_PLACE_ADDRESS = "intent_place_address";

	/**
	 * Message codes handled by mHandler.
	 */
	private static final int MSG_ADD_MARKER_ON_MY_LOCATION = 0;
	private static final int MSG_SEARCH_FOR_LOCATION = 1;
	private static final int MSG_SET_LOCATION = 2;

	/** Fragment for displaying MAP */
	protected Fragment mapFragment;
	protected RelativeLayout mapLayout;

	FloatingActionButton mPlacesFab, mCenterMapFab, mMapTypeFab;
	private LinearLayout mMapTypeOptions;
	private ListView mNearbyLocationsList;

	/**
	 * Holds the active marker and its title text; addNewMarkerAtPositionAndClearOld copies that
	 * text onto each new marker.
	 */
	private EditMarkerTitleFragment editTitleFragment;
	private FragmentManager fm;
	private GeolocationManager geoMgr;
	protected GoogleMap mMap;
	/**
	 * Created lazily by putMarkersOnMap; setupStartMoveCamera reads its first element.
	 */
	protected LinkedList<Marker> receivedMarkers;
	protected View sendSection;
	/**
	 * Marker to "info window open" flag. Every put enables the send button, so the result can only
	 * be sent after at least one marker was recorded.
	 */
	private MarkerHashMap<Marker, Boolean> mMarkers;
	/**
	 * True when the starting intent's boolean extra is set. It gates all marker-editing map
	 * listeners, and the send button is hidden when it is false.
	 */
	private boolean startForResult = false;
	private RelativeLayout sendButton;
	private AutoCompleteTextView autocompleteTextView;
	private AutoAddresCompleteAdapter autoCompleteAdapter;
	/**
	 * Text of the last chosen suggestion; afterTextChanged skips searching when the field equals
	 * it, so filling in a picked suggestion does not start a new search.
	 */
	private String mCurrentInputSearch;
	/**
	 * Kept so onPause can cancel the GPS prompt.
	 */
	private AlertDialog mGpsDialog = null;
	private LocationsAdapter mLocationsAdapter;

	private GoogleApiClient mGoogleApiClient;

	/**
	 * Created during construction, so it runs messages on the thread that created the activity;
	 * onPlaces posts here so results can arrive from any thread.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {

			switch (msg.what) {
				// Only in send mode does the user's detected position replace the current marker.
				case MSG_ADD_MARKER_ON_MY_LOCATION: {
					if (startForResult)
						addNewMarkerAtPositionAndClearOld((LatLng) msg.obj);

					break;
				}
				case MSG_SEARCH_FOR_LOCATION: {

					// Wipes all markers, then queries places matching the text near the current
					// camera center; the results come back through onPlaces as MSG_SET_LOCATION.
					mMap.clear();
					PlacesWebApiHelper helper = new PlacesWebApiHelper();
					helper.fetchPlacesByName(msg.obj.toString(), mMap.getCameraPosition().target, MapActivity.this);

					break;
				}
				case MSG_SET_LOCATION: {
					// Adds one tagged marker per place, then replaces the list adapter so list
					// positions match the tagged markers.
					for (PlaceItem place : (List<PlaceItem>)msg.obj) {
						addMarkerForPlace(place);
					}
					mLocationsAdapter = new LocationsAdapter(getContext(), (List<PlaceItem>)msg.obj);
					mNearbyLocationsList.setAdapter(mLocationsAdapter);
					mLocationsAdapter.notifyDataSetChanged();
					break;
				}
			}

			return true;
		}
	});

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_activity);

		String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION};
		// When permission is already held, the client is built here but not connected; onStart
		// connects it afterwards. Otherwise the request (code 8) is answered through
		// onRequestPermissionsResult.
		if (EasyPermissions.hasPermissions(this, perms)) {
			// Already have permission, do the thing
			mGoogleApiClient = new GoogleApiClient.Builder(this)
							.addApi(Places.GEO_DATA_API)
							.addApi(Places.PLACE_DETECTION_API)
							.addConnectionCallbacks(this)
							.addOnConnectionFailedListener(this)
							.build();
			initMap();

		} else {
			// Do not have permissions, request them now
			EasyPermissions.requestPermissions(this, "We require Location Permission.",
							8, perms);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// EasyPermissions dispatches the outcome to onPermissionsGranted or onPermissionsDenied on
		// this activity.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
		mGoogleApiClient = new GoogleApiClient.Builder(this)
						.addApi(Places.GEO_DATA_API)
						.addApi(Places.PLACE_DETECTION_API)
						.addConnectionCallbacks(this)
						.addOnConnectionFailedListener(this)
						.build();
		// Connects here because onStart skipped connecting while the permission was missing.
		mGoogleApiClient.connect();
		initMap();
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		// Without the permission the activity closes. If the user chose never to be asked again,
		// the app settings screen is offered first.
		if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
			new AppSettingsDialog.Builder(this).build().show();
		}
		this.finish();
	}


	/**
	 * Does nothing more when Play services are unavailable, in which case the error dialog can
	 * finish the activity. Otherwise it wires the views and requests the map.
	 */
	private void initMap() {
		if (!areGoogleServicesOk()) {
			return;
		}

		initUI();

		autocompleteTextView = (AutoCompleteTextView) findViewById(R.id.map_activity_autocomplete_tv);
		autocompleteTextView.setAdapter(autoCompleteAdapter = new AutoAddresCompleteAdapter(this,
				R.layout.map_auto_complete_row));
		// The dropdown filters only once at least six characters are typed.
		autocompleteTextView.setThreshold(6);

		sendSection = findViewById(R.id.send_section);
		mapLayout = (RelativeLayout) findViewById(R.id.map_layout);
		sendButton = (RelativeLayout) findViewById(R.id.map_goButton);
		if (sendButton != null) {
			// Stays disabled until MarkerHashMap.put records the first marker.
			sendButton.setEnabled(false);
		}

		mPlacesFab = (FloatingActionButton) findViewById(R.id.places_fab);
		if (mPlacesFab != null) {
			mPlacesFab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mNearbyLocationsList.setVisibility(isViewVisible(mNearbyLocationsList) ? View.GONE : View.VISIBLE);
					// Reads visibility after the toggle, so the icon reflects the new state.
					mPlacesFab.setImageResource(isViewVisible(mNearbyLocationsList) ? R.drawable.ic_show_locations_expand
							: R.drawable.ic_show_locations);
				}
			});
		}

		mCenterMapFab = (FloatingActionButton) findViewById(R.id.center_map_fab);
		if (mCenterMapFab != null) {
			mCenterMapFab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Location loc = mMap.getMyLocation();
					// getMyLocation is null before the first fix; the button then does nothing.
					if (loc != null) moveCameraTo(loc);
				}
			});
		}

		mMapTypeOptions = (LinearLayout)findViewById(R.id.map_type_options);
		mMapTypeFab = (FloatingActionButton)findViewById(R.id.map_type_fab);
		if (mMapTypeFab != null) {
			mMapTypeFab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					setMapOptionsVisible(!isViewVisible(mMapTypeOptions));
				}
			});
		}

		mNearbyLocationsList = (ListView)findViewById(R.id.map_nearby_locations);
		// Tapping a nearby place clears the map, drops a marker on it, starts a new nearby search
		// and an address lookup, then resolves the website URL and ends the activity through
		// sendLocation.
		mNearbyLocationsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

				final PlaceItem place = mLocationsAdapter.getItem(i);
				final LatLng latLng = place.getLatLng();
				Marker marker = noanimateMarker(latLng);
				LinkedList<VippieMark> markers = new LinkedList<>();
				markers.add(new VippieMark(marker));
				FetchUrlForPlace(place, markers);
			}
		});

		TextView mapMenuItem = (TextView)findViewById(R.id.map_menu_normal);
		if (mapMenuItem != null) {
			mapMenuItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					setMapOptionsVisible(false);
				}
			});
		}
		mapMenuItem = (TextView)findViewById(R.id.map_menu_terrain);
		if (mapMenuItem != null) {
			mapMenuItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
					setMapOptionsVisible(false);
				}
			});
		}
		mapMenuItem = (TextView)findViewById(R.id.map_menu_satellite);
		if (mapMenuItem != null) {
			mapMenuItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
					setMapOptionsVisible(false);
				}
			});
		}

		GoogleMap.InfoWindowAdapter iwaAdapter = getInfoWindowAdapter();
		if (iwaAdapter != null) {
			mMap.setInfoWindowAdapter(iwaAdapter);
		}

		forceHideKeyboard();
		setListeners();
	}

	private void FetchUrlForPlace(final PlaceItem place, final LinkedList<VippieMark> markers) {
		Places.GeoDataApi
						.getPlaceById(mGoogleApiClient, place.getId())
						.setResultCallback(new ResultCallback<PlaceBuffer>() {
							@Override
							public void onResult(@NonNull PlaceBuffer places) {
								// Whether or not the lookup succeeds, the result is still sent,
								// with the URL left unset on failure; the buffer is released after
								// use.
								if (places.getStatus().isSuccess() && places.getCount() > 0) {
									final Place myPlace = places.get(0);
									if (myPlace.getWebsiteUri() != null) place.setUrl(myPlace.getWebsiteUri().toString());
									Log.i("MapActivity Place found: " + myPlace.getName());
								} else {
									Log.e("MapActivity Place not found");
								}
								sendLocation(markers, place);
								places.release();
							}
						});
	}

	private void setMapOptionsVisible(boolean b) {
		mMapTypeOptions.setVisibility(b ? View.VISIBLE : View.GONE);
	}

	private boolean isViewVisible(View view) {
		return view.getVisibility() == View.VISIBLE;
	}

	/**
	 * Uses the search field's window token, so initMap must have assigned autocompleteTextView
	 * first.
	 */
	private void forceHideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(autocompleteTextView.getWindowToken(), 0);
	}

	/**
	 * Extract data( expected received Markers ) from bundle if possible
	 */
	private void extractDataFromBundle() {

		// Called from onMapReady because it needs mMap, and it assumes the starting intent carries
		// extras.
		Bundle data = getIntent().getExtras();

		startForResult = getIntent().getExtras().getBoolean(MapActivity.INTENT_MARKERS_TO_SEND, false);

		if (!startForResult) {
			sendButton.setVisibility(View.GONE);
		} else {
			// In send mode the first location fix centers the map and drops a marker; see
			// onMyLocationChange.
			mMap.setOnMyLocationChangeListener(this);
		}

		mMap.setMyLocationEnabled(true);

		if (!data.containsKey(MapActivity.INTENT_MARKERS_RECEIVED)) {
			return;
		}

		// After placing the received markers, the camera jumps to the first one if a zoom was
		// passed.
		List<VippieMark> markers = (List<VippieMark>) data.get(MapActivity.INTENT_MARKERS_RECEIVED);
		putMarkersOnMap(markers);
		setupStartMoveCamera();

	}

	/**
	 * Requires receivedMarkers to be non-empty whenever the zoom extra is present, because it
	 * reads element 0.
	 */
	protected void setupStartMoveCamera() {
		Bundle data = getIntent().getExtras();

		if (!data.containsKey(MapActivity.INTENT_RECEIVED_ZOOM)) {
			return;
		}
		float zoom = data.getFloat(MapActivity.INTENT_RECEIVED_ZOOM);
		Marker marker = receivedMarkers.get(0);

		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), zoom));

	}

	private void putMarkersOnMap(List<VippieMark> markers) {

		for (VippieMark item : markers) {

			// Empty texts become a single space, so every received marker carries a non-empty
			// title.
			String text = TextUtils.isEmpty(item.getText())? " " : item.getText();

			Marker marker = mMap.addMarker(new MarkerOptions().title(text).icon(getBitmapDescriptorMarker())
					.position(item.getLatLng()));

			// Each marker gets its own address lookup, whose result fills its snippet later.
			askForAddresForMarker(marker);

			if (receivedMarkers == null) {
				receivedMarkers = new LinkedList<Marker>();
			}

			receivedMarkers.add(marker);
		}

	}

	private BitmapDescriptor getBitmapDescriptorMarker() {
		return BitmapDescriptorFactory.fromResource(R.drawable.map_marker_purple);
	}

	private void setListeners() {

		ImageButton searchButton = (ImageButton) findViewById(R.id.map_acitivty_search_btn);
		if (searchButton != null) {
			searchButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Cancels any pending debounced search and runs this one as soon as the
					// handler is free.
					mHandler.removeMessages(MSG_SEARCH_FOR_LOCATION);
					// Passes the Editable itself; the handler calls toString when it runs, so the
					// search uses the text present at that moment.
					Message msg = mHandler.obtainMessage(MSG_SEARCH_FOR_LOCATION, autocompleteTextView.getText());
					mHandler.sendMessageDelayed(msg, 0);
				}
			});
		}
		ImageButton myLocationButton = (ImageButton) findViewById(R.id.map_activity_mymapLocationButton);
		if (myLocationButton != null) {
			myLocationButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					forceHideKeyboard();
					mMap.setOnMyLocationChangeListener(MapActivity.this);
					mMap.setMyLocationEnabled(true);
				}
			});
		}

		autocompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				forceHideKeyboard();

				Address a = autoCompleteAdapter.getAddres(position);
				// Recorded before the field's text changes to the suggestion, so the resulting
				// afterTextChanged sees equal text and skips the search.
				mCurrentInputSearch = autoCompleteAdapter.getItem(position);

				final LatLng latLng = new LatLng(a.getLatitude(), a.getLongitude());
				moveToPosition(latLng);
			}
		});
		autocompleteTextView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				Log.d("xxx afterTextChanged");

				// Debounce: each edit longer than two characters cancels the pending search and
				// schedules a new one 700 ms later. For example, typing "Par" then "Pari" within
				// 700 ms yields one search for "Pari". Shorter text closes and empties the
				// suggestions.
				if (s.length() > 2 && !s.toString().equals(mCurrentInputSearch)) {

					mHandler.removeMessages(MSG_SEARCH_FOR_LOCATION);
					Message msg = mHandler.obtainMessage(MSG_SEARCH_FOR_LOCATION, s);
					mHandler.sendMessageDelayed(msg, 700);

				} else {

					autocompleteTextView.dismissDropDown();
					autoCompleteAdapter.clear();

				}
			}
		});

		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LinkedList<VippieMark> list = new LinkedList<>();
				// Builds the result from every marker still recorded in mMarkers.
				for (Marker m : mMarkers.keySet()) {
					list.add(new VippieMark(m));
				}

				sendLocation(list);
			}
		});
	}

	private void moveToPosition(final LatLng latLng) {
		// Flies to zoom 15 and places the marker only after the animation finishes; a cancelled
		// animation leaves the map unchanged.
		CameraPosition city = new CameraPosition.Builder()
				.target(latLng).zoom(15).build();

		autocompleteTextView.clearFocus();

		mMap.animateCamera(CameraUpdateFactory.newCameraPosition(city), new GoogleMap.CancelableCallback() {

			@Override
			public void onFinish() {
				addNewMarkerAtPositionAndClearOld(latLng);
			}

			@Override
			public void onCancel() {
			}
		});

		autocompleteTextView.dismissDropDown();
	}

	private void sendLocation(LinkedList<VippieMark> list) {
		sendLocation(list, null);
	}

	/**
	 * Packs the markers, the current camera zoom and any place fields into a RESULT_OK intent,
	 * then closes the activity.
	 */
	private void sendLocation(LinkedList<VippieMark> list, PlaceItem place) {
		Intent data = new Intent();
		data.putExtra(INTENT_MARKERS_TO_SEND, list);
		data.putExtra(INTENT_RECEIVED_ZOOM, mMap.getCameraPosition().zoom);

		if (place != null) {
			data.putExtra(INTENT_PLACE_NAME, place.getName());
			data.putExtra(INTENT_PLACE_URL, place.getUrl());
			data.putExtra(INTENT_PLACE_ADDRESS, place.getAddress());
		}
		setResult(RESULT_OK, data);

		Log.d("xxxA maps zoom on finish=" + mMap.getCameraPosition().zoom);

		finish();

	}

	private void initUI() {
		// A fresh marker map is created on each call, so markers recorded earlier are dropped.
		mMarkers = new MarkerHashMap<Marker, Boolean>();
		fm = getSupportFragmentManager();
		geoMgr = VippieApplication.getFeaturesManager().getGeolocationManager();

		editTitleFragment = (EditMarkerTitleFragment) fm.findFragmentById(R.id.map_editTitle);

		FragmentTransaction transaction = fm.beginTransaction();
		transaction.show(editTitleFragment);
		transaction.commit();

		mapFragment = fm.findFragmentById(R.id.map);
		((SupportMapFragment)mapFragment).getMapAsync(this);

	}

	@Override
	public void onMapReady(GoogleMap map) {
		mMap = map;
		// The built-in button is hidden because the layout supplies its own location controls.
		mMap.getUiSettings().setMyLocationButtonEnabled(false);
		// Order matters: setMapListeners reads startForResult, which extractDataFromBundle sets.
		extractDataFromBundle();
		setMapListeners();
	}


	private boolean areGoogleServicesOk() {
		// Any result other than SUCCESS shows the services error dialog (request code 1) and
		// returns false; cancelling that dialog finishes the activity.
		int isAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getContext());
		if (isAvailable != ConnectionResult.SUCCESS) {

			Log.e("Is google play services available: " + String.valueOf(isAvailable));

			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(isAvailable, this, 1, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					MapActivity.this.finish();
				}
			});
			dialog.show();

			return false;
		}
		return true;

	}

	protected void askForAddresForMarker(Marker marker) {
		// Geocoding runs off the main thread; setMarker must come before execute because
		// onPreExecute reads the marker's position.
		SetAddressToMarkerAsyncTask task = new SetAddressToMarkerAsyncTask();
		task.setMarker(marker);
		task.execute();

	}

	private void setMapListeners() {

		// The geolocation listener is always registered; tapping, long-pressing and info-window
		// editing are enabled only in send mode.
		geoMgr.addListener(this);

		if (startForResult) {

			mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {

				@Override
				public void onMapLongClick(LatLng latLng) {
					handleSetMarkerToPoint(latLng);
				}
			});

			mMap.setOnMyLocationChangeListener(this);

			mMap.setOnMapClickListener(this);

			mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

				@Override
				public void onInfoWindowClick(Marker markers) {

					if (mMarkers == null) {
						Log.e("Marker shouldn't be null!");
						mMarkers = new MarkerHashMap<Marker, Boolean>();
					}
					// Flips the stored flag, makes this the marker being edited, then shifts the
					// camera so the marker sits below the title editor before the keyboard opens.
					boolean wasInfoWindowVisiable = mMarkers.get(markers);

					Log.d("MapActivity: wasInfoWindowVisiable: " + String.valueOf(wasInfoWindowVisiable));

					mMarkers.put(markers, !wasInfoWindowVisiable);
					editTitleFragment.setActiveMarker(markers);

					LatLng latLng = markers.getPosition();

					// If the camera is already at the shifted target, no animation runs, so the
					// keyboard is shown at once.
					if (fixPositionToFitMarkerOnScreen(latLng).equals(mMap.getCameraPosition().target)) {
						editTitleFragment.showKeyboardOnEditText();
					} else {
						mMap.animateCamera(CameraUpdateFactory.newLatLng(fixPositionToFitMarkerOnScreen(latLng)), new GoogleMap.CancelableCallback() {

							@Override
							public void onFinish() {
								editTitleFragment.showKeyboardOnEditText();
							}

							@Override
							public void onCancel() {
							}
						});

					}

				}
			});

			mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(Marker marker) {

					editTitleFragment.setActiveMarker(marker);
					mMarkers.put(marker, true);

					// Place markers carry their PlaceItem as tag: the list is revealed and
					// scrolled to that place. Plain markers get an address lookup only while their
					// snippet is still empty.
					if (marker.getTag() != null) {
						PlaceItem place = (PlaceItem)marker.getTag();
						mNearbyLocationsList.setVisibility(View.VISIBLE);
						int pos = mLocationsAdapter.getPlacePosition(place);
						mNearbyLocationsList.smoothScrollToPosition(pos);
					} else {
						if (TextUtils.isEmpty(marker.getSnippet())) {
							askForAddresForMarker(marker);
						}
					}
					// Returning false keeps the map's default behavior of centering on the marker
					// and opening its info window.
					return false;
				}
			});
		}
	}


	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Only the GPS provider is checked; when it is off, the enable-GPS prompt is shown and
		// kept for onPause.
		boolean enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (!enabled) {
			mGpsDialog = RegistrationDialogProvider.getEnableGPSDialog(this).show();
		}

	}
	@Override
	public void onPause() {

		super.onPause();
		if (mGpsDialog != null) mGpsDialog.cancel();
	}

	/**
	 * Converts the marker to screen pixels, moves that point up by the offset, then converts it
	 * back. For example, a marker at y=800 with offset 200 gives a point at y=600. Centering the
	 * camera there leaves the marker 200 px below the center.
	 */
	private LatLng fixPositionToFitMarkerOnScreen(LatLng markerCenter) {
		Projection projection = mMap.getProjection();
		Point position = projection.toScreenLocation(markerCenter);

		int offset = getResources().getDimensionPixelSize(R.dimen.map_top_margin_for_marker_in_edit_mode);

		// -offset, because we want the map to go DOWN
		position.y -= offset;

		LatLng fixedPoint = projection.fromScreenLocation(position);

		return fixedPoint;
	}

	private void removeMapListeners() {

		// Null checks cover an activity that finished before initMap or onMapReady ran, for
		// example when permission was denied.
		if (geoMgr != null) {
			geoMgr.removeListener(this);
		}

		if (mMap != null) {
			mMap.setOnMapLongClickListener(null);
			mMap.setOnMyLocationChangeListener(null);
			mMap.setOnMapClickListener(null);
			mMap.setOnInfoWindowClickListener(null);
		}

	}

	/**
	 * state 0 hides, 1 shows and 2 toggles the fragment. Any other value commits a transaction
	 * that only sets the fade animations.
	 */
	public void toggleFragmentShowHide(Fragment fragment, int state) {

		FragmentTransaction transanction = fm.beginTransaction();
		transanction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);

		switch (state) {
			case 0: {// hide
				if (!fragment.isHidden()) {
					transanction.hide(fragment);
				}
				break;
			}
			case 1: {// show
				if (fragment.isHidden()) {
					transanction.show(fragment);
				}
				break;
			}
			case 2: {// toggle
				if (fragment.isHidden()) {
					transanction.show(fragment);
				} else {
					transanction.hide(fragment);
				}
				break;
			}

		}
		transanction.commit();
	}

	@Override
	public void onMapClick(LatLng latLng) {
		handleSetMarkerToPoint(latLng);
	}

	private void handleSetMarkerToPoint(LatLng latLng) {

		// Resets every open info-window flag before the single new marker replaces them.
		for (Marker m : mMarkers.keySet()) {
			if (mMarkers.get(m)) {
				mMarkers.put(m, false);
				m.hideInfoWindow();
			}
		}

		addNewMarkerAtPositionAndClearOld(latLng);
	}

	private Marker addNewMarkerAtPositionAndClearOld(LatLng latLng) {

		// The title is read from the editor before the map is cleared, so the new marker keeps the
		// text being edited.
		String text = editTitleFragment.getActiveText();

		mMap.clear();
		// HashMap.clear does not go through the overridden remove, so the send button stays
		// enabled, and the following put enables it anyway.
		mMarkers.clear();

		Marker marker = noanimateMarker(latLng);
		marker.setTitle(text);

		mMarkers.put(marker, true);

		forceHideKeyboard();

		return marker;
	}

	private void moveCameraTo(Location loc) {
		CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(loc.getLatitude(), loc.getLongitude()), 15);
		mMap.animateCamera(cu);
	}

	private Marker noanimateMarker(LatLng latLng) {
		// Each call leaves exactly one orange marker. It also starts a nearby-place search, whose
		// results add place markers through onPlaces, and an address lookup for the snippet.
		mMap.clear();

		Marker marker = addMarker(latLng, R.drawable.map_marker_orange);
		PlacesWebApiHelper helper = new PlacesWebApiHelper();
		helper.fetchPlaces(marker.getPosition(), MapActivity.this);
		askForAddresForMarker(marker);

		marker.showInfoWindow();

		return marker;
	}

	private Marker addMarker(LatLng pos, int icon) {
		return mMap.addMarker(new MarkerOptions().position(pos).icon(BitmapDescriptorFactory.fromResource(icon)));
	}

	private Marker addMarkerForPlace(PlaceItem place) {

		Marker marker = addMarker(place.getLatLng(), R.drawable.map_marker_place);
		marker.setTag(place);
		marker.showInfoWindow();

		return marker;
	}

	private List<Address> getAddresses(LatLng latLng) {

		List<Address> addresses = new ArrayList<Address>();
		try {
			Geocoder geoCoder = new Geocoder(getContext());

			// Asks for up to five addresses. On IOException the empty list is returned, so the
			// caller then sets no snippet. This runs on the async task's background thread.
			addresses = geoCoder.getFromLocation(latLng.latitude, latLng.longitude, 5);

		} catch (IOException e) {

			Log.w("Error in taking address from location", e);

		}

		return addresses;
	}

	private String getAddressString(Address a) {
		StringBuilder stringBuilder = new StringBuilder();

		for (int i = 0; i < a.getMaxAddressLineIndex(); i++)
			stringBuilder.append(a.getAddressLine(i) + ", ");

		stringBuilder.append(a.getAddressLine(a.getMaxAddressLineIndex()));

		return stringBuilder.toString();
	}

	@Override
	public void onMyLocationChange(Location location) {

		final LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

		// Flies to the fix at DEFAULT_ZOOM_LEVEL over 2000 ms. After it finishes, a marker message
		// is posted with a 1000 ms delay.
		mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, DEFAULT_ZOOM_LEVEL), 2000, new GoogleMap.CancelableCallback() {

			@Override
			public void onFinish() {

				Message msg = Message.obtain(mHandler, MSG_ADD_MARKER_ON_MY_LOCATION, latLng);
				mHandler.sendMessageDelayed(msg, MSG_MY_LOCATION_DELAY);

			}

			@Override
			public void onCancel() {
			}
		});

		// Unregisters right away so only the first fix is handled; the my-location button
		// registers the listener again.
		mMap.setOnMyLocationChangeListener(null);
	}

	private void refreshMarkerInfoWindow(Marker marker) {

		// Hiding and re-showing redraws an open info window with its new snippet; closed windows
		// are left alone.
		if (marker.isInfoWindowShown()) {
			marker.hideInfoWindow();
			marker.showInfoWindow();
		}

	}

	public void removeMarkerFromList(Marker marker) {
		// Removing the last entry disables the send button. mMap.clear removes every marker from
		// the map, not only this one.
		mMarkers.remove(marker);
		mMap.clear();

	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Log.d("MapActivity onConnected()");
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.d("MapActivity onConnectionSuspended()");
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.d("MapActivity onConnectionFailed()");
	}

	@Override
	public void onStart() {
		super.onStart();

		if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			// A client exists here unless permission was gained without going through onCreate or
			// onPermissionsGranted; in that case the client is built and the map set up now.
			if (mGoogleApiClient == null) {
				mGoogleApiClient = new GoogleApiClient.Builder(this)
								.addApi(Places.GEO_DATA_API)
								.addApi(Places.PLACE_DETECTION_API)
								.addConnectionCallbacks(this)
								.addOnConnectionFailedListener(this)
								.build();
				initMap();
			}
			mGoogleApiClient.connect();
		}
	}

	@Override
	public void onStop() {
		// Disconnects under the same permission check that guards connecting in onStart.
		if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			mGoogleApiClient.disconnect();
		}
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Detaches this activity from the geolocation manager and the map so neither calls back
		// after destruction.
		removeMapListeners();
		super.onDestroy();
	}

	@Override
	public void onLocationReceived(Location location) {
		Log.d("Your location is= " + location.toString());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.maps, menu);

		final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Submitting the search view schedules a search in 700 ms without cancelling
				// searches that are already pending.
				Message msg = mHandler.obtainMessage(MSG_SEARCH_FOR_LOCATION, query);
				mHandler.sendMessageDelayed(msg, 700);
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		switch (id) {
			case R.id.map_menu_refresh:
				// Refresh clears every marker but still falls through to the superclass handler.
				mMap.clear();
				break;
			case R.id.map_menu_normal:
				if (mMap != null) {
					mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				}
				return true;
			case R.id.map_menu_terrain:
				if (mMap != null) {
					mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				}
				return true;
			case R.id.map_menu_satellite:
				if (mMap != null) {
					mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPlaces(List<PlaceItem> places) {
		// Hands the place list to mHandler, where MSG_SET_LOCATION adds markers and rebuilds the
		// list adapter.
		Message msg = new Message();
		msg.what = MSG_SET_LOCATION;
		msg.obj = places;
		mHandler.sendMessage(msg);
	}

	@Override
	public String getName() {
		return getString(R.string.map_activity_title);
	}

	/**
	 * Hook for subclasses; null keeps the map's default info window.
	 */
	protected GoogleMap.InfoWindowAdapter getInfoWindowAdapter() {
		return null;
	}

	/**
	 * The suggestion count and items come from the Address list given to setEntries, not from the
	 * ArrayAdapter's own storage; with no entries set the count is 0.
	 */
	public class AutoAddresCompleteAdapter extends ArrayAdapter<String> {

		private List<Address> entries;

		public AutoAddresCompleteAdapter(Context context, int resource) {
			super(context, resource);

		}

		public void setEntries(List<Address> entries) {
			this.entries = entries;
		}

		@Override
		public int getCount() {
			if (entries == null) {
				return 0;
			} else {
				return entries.size();
			}
		}

		public Address getAddres(int position) {
			return entries.get(position);
		}

		@Override
		public String getItem(int position) {

			// Each suggestion label joins the first three address lines with ", ".
			return entries.get(position).getAddressLine(0) + ", " + entries.get(position).getAddressLine(1) + ", "
					+ entries.get(position).getAddressLine(2);
		}
	}

	/**
	 * One task per marker. onPreExecute captures the position on the calling thread,
	 * doInBackground geocodes it, and onPostExecute writes the first address into the marker's
	 * snippet.
	 */
	class SetAddressToMarkerAsyncTask extends AsyncTask<Void, Void, List<Address>> {

		Marker marker;
		LatLng latLng;

		private SetAddressToMarkerAsyncTask() {
		}

		@Override
		protected void onPreExecute() {
			latLng = marker.getPosition();
			super.onPreExecute();
		}

		@Override
		protected List<Address> doInBackground(Void... params) {

			return getAddresses(latLng);
		}

		@Override
		protected void onPostExecute(List<Address> addresses) {
			super.onPostExecute(addresses);

			if (addresses != null && addresses.size() > 0) {
				setMarkerToAdress(getAddressString(addresses.get(0)));
			}
		}

		private void setMarkerToAdress(String adressText) {

			// An empty address clears the snippet; otherwise the snippet is the localized "nearby"
			// prefix plus the address.
			if (TextUtils.isEmpty(adressText)) {
				marker.setSnippet("");
			} else {
				marker.setSnippet(getResources().getString(R.string.map_nearby) + " " + adressText);
			}
			refreshMarkerInfoWindow(marker);
		}

		public void setMarker(Marker marker) {
			this.marker = marker;
		}

	}

	/**
	 * Keeps the send button's enabled state in step with marker bookkeeping. Every put enables it,
	 * and remove disables it when the map becomes empty.
	 */
	class MarkerHashMap<K, V> extends HashMap<K, V> {

		private MarkerHashMap() {
		}

		@Override
		public V put(K key, V value) {
			V returnValueForSuper = super.put(key, value);

			if (!sendButton.isEnabled()) {
				sendButton.setEnabled(true);
			}

			return returnValueForSuper;
		}

		@Override
		public V remove(Object key) {

			V returnValueForSuper = super.remove(key);

			if (this.size() <= 0)
				sendButton.setEnabled(false);
			return returnValueForSuper;
		}

	}


}
