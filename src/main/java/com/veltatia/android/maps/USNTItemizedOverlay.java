/*
 * Shows a list of map markers and passes taps on them to a subclass through onActionTap. Items
 * live in mOverlays; each addOverlay call runs populate(), which has the base class read them back
 * through size() and createItem().
 */
package com.veltatia.android.maps;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public abstract class USNTItemizedOverlay extends ItemizedOverlay<OverlayItem>{

	protected ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	protected Context mContext;

	
	public USNTItemizedOverlay(Drawable defaultMarker){
		// boundCenterBottom anchors each marker's bottom-centre on its point.
		super(boundCenterBottom(defaultMarker));
	}

	public  USNTItemizedOverlay(Drawable defaultMarker, Context context) {
		this(defaultMarker);
		mContext = context;
	}

	@Override
	protected OverlayItem createItem(int i) {
		// An index past the end yields null instead of throwing.
		if(mOverlays.size() > i){
			return mOverlays.get(i);
		} else {
			return null;
		}
	}
	
	@Override
	protected boolean onTap(int index) {
		if(mOverlays.size() > index){
			OverlayItem item = mOverlays.get(index);
			onActionTap(item);	
			return true;
		}else {
			// A false return for an unknown index leaves the tap unhandled.
			return false;
		}
	}

	public  void addOverlay(OverlayItem overlay) {
		if(overlay != null) {
			mOverlays.add(overlay);
		}
        populate();
    }

	@Override
	public int size() {
		return mOverlays.size();
	}
	
	public abstract void onActionTap(OverlayItem item);	
}
