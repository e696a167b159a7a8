/*
 * Lets the user rename or delete the map marker currently being edited. The host calls
 * setActiveMarker to bind a marker, which fills the text field from its title. Each keystroke then
 * writes the text back into the marker's title and redraws its info window if it is open. The
 * delete button removes the marker from the map, tells a MapActivity host, and unbinds it. Showing
 * or hiding the fragment shows or hides the soft keyboard.
 */
package unique.packagename.features.geolocation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.google.android.gms.maps.model.Marker;

import unique.packagename.R;
import unique.packagename.util.StringUtils;

public class EditMarkerTitleFragment extends Fragment {

    /**
     * Marker being edited; while null, typing and the delete button have no effect.
     */
    private EditText editTitle;
    private Marker activeMarker;
    private ImageButton removeButton;
    private Fragment mFragment;
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mFragment = this;
		View rootLayout = inflater.inflate(R.layout.map_edittitle_fragment, container, false);
		editTitle = (EditText) rootLayout.findViewById(R.id.map_edittitle_edit);
		removeButton = (ImageButton) rootLayout.findViewById(R.id.map_edittitle_delete);
		setListeners();		
		setTextWatcherTo(editTitle);
		return rootLayout;
    }
    
	private void setListeners() {
		removeButton.setOnClickListener(new View.OnClickListener() {
			// Resolved when setListeners runs inside onCreateView, so the click handler keeps this
			// host activity.
			Activity activity = getActivity();
			@Override
			public void onClick(View v) {
				if (activeMarker!=null) {
					// The marker is removed from the map first, then the host is told, and the
					// field is cleared last so later typing cannot touch a removed marker.
					activeMarker.remove();
					if(activity instanceof MapActivity) {
						MapActivity map = (MapActivity) activity;
						map.toggleFragmentShowHide(mFragment, 0);
						map.removeMarkerFromList(activeMarker);
					}
					activeMarker = null;
				}
			}
		});
		
	}
    
    /**
     * Showing the fragment focuses the field and forces the keyboard open. Hiding it closes the
     * keyboard for the field's window.
     */
    public void onHiddenChanged (boolean hidden) {
    	super.onHiddenChanged(hidden);
    	if (!hidden) {
    		showKeyboardOnEditText();
    	} else {
    		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        	imm.hideSoftInputFromWindow(editTitle.getWindowToken(), 0);
    	}
    }
    
	public void showKeyboardOnEditText() {
		editTitle.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
	
	private void setTextWatcherTo(EditText editTitle2) {
		editTitle2.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (activeMarker!=null) {
					activeMarker.setTitle(s.toString());
					if (activeMarker.isInfoWindowShown()) {
						refreshMarkerInfoWindow(activeMarker);
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	
	/**
	 * Info windows only pick up the changed title when they are reopened, so hide and show are
	 * done back to back.
	 */
	private void refreshMarkerInfoWindow(Marker marker) {
		if (marker.isInfoWindowShown()) {
			marker.hideInfoWindow();
			marker.showInfoWindow();
		}
	}
	
	/**
	 * The marker is stored before the text changes so the watcher writes into the new marker:
	 * setText("") first sets its title to "", then append restores it. A null title ends up as "".
	 */
	public void setActiveMarker(Marker m) {
		this.activeMarker = m;
		if (m!=null) {
			String text = StringUtils.isNullOrEmpty(m.getTitle()) ? "" : m.getTitle();
			editTitle.setText("");
			editTitle.append(text);
		}
	}
	
	public Marker getActiveMarker() {
		return activeMarker;
	}
	
	public String getActiveText() {
		if (activeMarker == null)
			return "";
		else
			return activeMarker.getTitle();
	}

}
