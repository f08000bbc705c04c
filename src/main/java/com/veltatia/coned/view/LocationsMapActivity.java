/*
 * Shows payment locations as pins on a MapView. loadData runs GetLocationsTask under the progress
 * dialog, and its onPostExecute stores the list and calls initMap, which centers on the first
 * location and adds one overlay per location. Tapping a pin stores its point and address in the
 * activity's location and address fields, then createBubble builds an address bubble at that
 * point; tapping the bubble opens directions. MapOverlay hides the bubble on a tap that has not
 * moved more than a few pixels.
 */
package com.veltatia.coned.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.veltatia.android.maps.USNTItemizedOverlay;
import com.veltatia.coned.R;
import com.veltatia.coned.core.async.AsyncTaskResult;
import com.veltatia.coned.core.async.DialogSafeAsyncTask;
import com.veltatia.coned.core.exceptions.DataException;
import com.veltatia.coned.model.PaymentLocation;
import com.veltatia.coned.view.base.BaseDataReceivingMapActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * lists payment locations
 */
public class LocationsMapActivity extends BaseDataReceivingMapActivity {
	
	private static final int DEFAULT_ZOOM_LEVEL = 15;
	
	/**
	 * Set by a pin tap and read by createBubble and the bubble's directions intent.
	 */
	private String address;
	private double latitude;
	private double longitude;
	/**
	 * Shared by initMap, pin taps and createBubble; the bubble is anchored at whatever point was
	 * stored last.
	 */
	private GeoPoint location;
	
	private MapView mapView;
	private RelativeLayout bubble;
	private MapOverlay mapOverlay;
	
	private List<PaymentLocation> paymentLocations;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.locations_map_screen);

        mapView = findViewById(R.id.mainMap);
        mapView.getController().setZoom(DEFAULT_ZOOM_LEVEL);           
        mapView.displayZoomControls(true);
		mapView.setSatellite(false);
        mapView.setBuiltInZoomControls(true);
			
        loadData();
		
	}
    
    @Override
	protected boolean isRouteDisplayed() {
		return false;
	}
    
	/*
	 * initMap
	 * 	initializes map with to be displayed pins
	 */
    private void initMap() {    
    	// With no locations, latitude and longitude keep their defaults of 0 and the map animates
    	// to 0,0.
    	if((paymentLocations != null) && (paymentLocations.size() > 0)) {
    		latitude = paymentLocations.get(0).getLatitude();
    		longitude = paymentLocations.get(0).getLongitude();
    	}
    	// GeoPoint takes integer microdegrees; for example 40.75 becomes 40750000, and the cast
    	// truncates any further digits.
    	location = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
        mapView.getController().animateTo(location);
        List<Overlay> mapOverlays = mapView.getOverlays();
        Drawable drawable = this.getResources().getDrawable(R.drawable.map_pin);
        PaymentLocationOverlay itemizedOverlay;
        // Each location gets its own overlay instance holding a single item, with the item's
        // snippet set to the address that a tap later shows.
        for (PaymentLocation l : paymentLocations) {
        	location = new GeoPoint((int) (l.getLatitude() * 1E6), (int) (l.getLongitude() * 1E6));
        	itemizedOverlay = new PaymentLocationOverlay(drawable, this);
	    	OverlayItem overlayItem = new OverlayItem(location, l.getName(), l.getAddress());
	    	itemizedOverlay.addOverlay(overlayItem);
	    	mapOverlays.add(itemizedOverlay);
        }
    }
                         
    /*
     * createBubble
     * 	creates bubble w/ address information 
     * 	triggered by clicking a pin
     */
    private void createBubble() {
    	LayoutInflater inflater = getLayoutInflater();
    	// A new tap replaces the earlier bubble and its touch overlay.
    	if (bubble != null) {
    		mapView.removeView(bubble);
    		mapView.getOverlays().remove(mapOverlay);
    	}
    	// Inflated with the map as parent only for layout params and not attached, so addView
    	// below is the single attach.
    	bubble = (RelativeLayout) inflater.inflate(R.layout.map_overlay, mapView, false);
    	
    	// opens directions to the address
    	bubble.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
    					Uri.parse("http://maps.google.com/maps?daddr=" + Uri.encode(address)));
    			startActivity(intent);
    		}
    	});

    	TextView title = bubble.findViewById(R.id.dialog_title);
    	title.setText(address);
    	
    	// BOTTOM_CENTER alignment puts the bubble's bottom edge at the geo point, so it sits above
    	// the pin.
    	MapView.LayoutParams params = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, location,
    			MapView.LayoutParams.BOTTOM_CENTER);
    	bubble.setLayoutParams(params);

    	mapView.addView(bubble);
    	// Measuring with UNSPECIFIED specs makes getMeasuredHeight available before the view is
    	// laid out.
    	mapView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
    			View.MeasureSpec.UNSPECIFIED));

    	Projection projection = mapView.getProjection();
    	Point geoPointAnchor = new Point();
    	projection.toPixels(location, geoPointAnchor);

    	geoPointAnchor.offset(0, -(bubble.getMeasuredHeight() / 2));

    	// Left hidden here; onActionTap makes it visible right after this returns.
    	bubble.setVisibility(View.GONE);

    	mapView.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			bubble.setVisibility(View.GONE);
    		}
    	});

    	// A new touch overlay is added for each bubble, and the old one is removed at the top of
    	// this method.
    	mapOverlay = new MapOverlay();
    	List<Overlay> listOfOverlays = mapView.getOverlays();
    	listOfOverlays.add(mapOverlay);
    }
    
    
    /**
     * Inner class so a tap can write the enclosing activity's location and address; the context
     * passed in must be a LocationsMapActivity or the cast fails.
     */
    public class PaymentLocationOverlay extends USNTItemizedOverlay {

		private LocationsMapActivity activity;

    	public PaymentLocationOverlay(Drawable defaultMarker, Context context) {
			super(defaultMarker, context);
			activity = (LocationsMapActivity) context;
		}

		@Override
		public void onActionTap(OverlayItem item) {
			
			location = item.getPoint();			
			address = item.getSnippet();
			
			createBubble();
			activity.bubble.setVisibility(View.VISIBLE);
		}
    }
    
    
    /**
     * Tracks one gesture at a time: the down position, plus whether any move event came before the
     * up event.
     */
    private class MapOverlay extends com.google.android.maps.Overlay {
        private float x1, y1;
        private boolean moved;
        private static final int MIN_MOVE_DIST = 10;

        public boolean onTouchEvent(MotionEvent e, MapView mapView) {
            if(e.getAction() == MotionEvent.ACTION_UP) {
                // The bubble hides when the finger never moved or ended fewer than 10 pixels from
                // where it went down. For example, down at (100,100) and up at (106,108) is
                // exactly 10, so after a move the bubble stays.
                if(!moved || ((Math.sqrt((x1 - e.getX()) * (x1 - e.getX()) + (y1 - e.getY())*(y1 - e.getY())) < MIN_MOVE_DIST))){
                    bubble.setVisibility(View.GONE);
                }
        // Reset on every up event, so the next gesture starts unmoved.
        moved = false;
            }
            else if(e.getAction() == MotionEvent.ACTION_MOVE) {
                moved = true;
            }
            else if(e.getAction() == MotionEvent.ACTION_DOWN) {
                x1 = e.getX();
                y1 = e.getY();
            }
            // Returning false leaves the event for the map, so panning and pin taps still work.
            return false;
        };
    }


	public void loadData() {
		// Executed with no parameters; GetLocationsTask reads none.
		asyncTask = new GetLocationsTask(R.id.progress_dialog, this);
		asyncTask.execute();
	}
	
	/*
	 * onCreateDialog
	 * 	loading dialog
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case R.id.progress_dialog:
				ProgressDialog pd = new ProgressDialog(this);
				// Not cancelable, and the search key is consumed, so only the task's completion
				// takes the dialog down. Every other key returns false and keeps its default
				// handling.
				pd.setCancelable(false);
				pd.setIndeterminate(true);
				pd.setMessage(getString(R.string.loading_dialog_body));
				pd.setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						switch (keyCode) {
						case KeyEvent.KEYCODE_SEARCH:
							return true;
						}
						return false;
					}
				});
				dialog = pd;
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	/**
	 * Static so the task keeps no implicit reference to the activity. Its result is a fixed list
	 * of two locations built in code, so it never returns an error.
	 */
	private static class GetLocationsTask extends DialogSafeAsyncTask<String, Void, List<PaymentLocation>> {

		private String url;
		
		public GetLocationsTask(int dialogId, LocationsMapActivity activity) {
			super(dialogId, activity);
		}

		@Override
		protected AsyncTaskResult<List<PaymentLocation>> doInBackground(String... params) {
			List<PaymentLocation> locations = new ArrayList<PaymentLocation>();
			locations.add(new PaymentLocation("alksdjf", "alskdfalkjf", 123, 34));
			locations.add(new PaymentLocation("alksdjf", "alskdfalkjf", 130, 36));
			return new AsyncTaskResult<List<PaymentLocation>>(locations);
		}
		
	    @Override
	    protected void onPostExecute(AsyncTaskResult<List<PaymentLocation>> res) {
	        LocationsMapActivity activity = (LocationsMapActivity) super.activity;
	        // A finishing activity is skipped so the map is not set up on a screen that is going
	        // away.
	        if (activity != null && !activity.isFinishing()) {
	    		DataException e = (DataException) res.getError();
	    		if (e == null) {
	    			activity.paymentLocations = res.getResult();
	    			activity.initMap();
	    		} else {
	    			activity.handleDataException(e);
	    		}
	    	}
	        
	    	super.onPostExecute(res);
	    }
	}
}
