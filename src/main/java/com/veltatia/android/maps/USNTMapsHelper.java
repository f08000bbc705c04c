/*
 * Static helpers for routes, geocoding and Street View, with no state kept between calls. The
 * Address overloads of getPath reduce their arguments to latitude and longitude. The coordinate
 * overload then downloads a route as KML, parses it with DOM and turns each coordinate triple into
 * a GeoPoint. The Geocoder methods convert between place names, coordinates and Address objects.
 * getStreetViewURI builds the URI that launchStreetViewActivity opens.
 */
package com.veltatia.android.maps;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;

import com.google.android.maps.GeoPoint;
import com.veltatia.android.location.USNTLocationHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class USNTMapsHelper {

	public static USNTPathInfo getPath(Context baseContext, Address src, Address dst) throws IOException, ParserConfigurationException, SAXException {
		// src and dst must be non-null, because their coordinates are read directly.
		return getPath(baseContext, src.getLatitude(), src.getLongitude(), dst.getLatitude(), dst.getLongitude());
	}

	public static USNTPathInfo getPath(Context baseContext, double startLatitude, double startLongitude,
			Address dst) throws IOException, ParserConfigurationException, SAXException {
		return getPath(baseContext, startLatitude, startLongitude, dst.getLatitude(), dst.getLongitude());
	}
	
	public static final USNTPathInfo getPath(Context baseContext, double startLatitude, double startLongitude,
			double endLatitude, double endLongitude) throws IOException, ParserConfigurationException, SAXException {
		
		ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
		
		String PATH_URL_PATTERN = "http://maps.google.com/maps?f=d&hl=en&saddr=%s,%s&daddr=%s,%s&ie=UTF8&0&om=0&output=kml";
		
		String link = String.format(PATH_URL_PATTERN, 
				USNTMapsHelper.toDot(startLatitude),
				USNTMapsHelper.toDot(startLongitude), 
				USNTMapsHelper.toDot(endLatitude),
				USNTMapsHelper.toDot(endLongitude)
				);

		URL url = new URL(link);
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		urlConnection.setRequestMethod("GET");
		urlConnection.setDoOutput(true);
		urlConnection.setDoInput(true);
		urlConnection.connect();
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Do not expand entity references from the downloaded document
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		// A response body that is not XML makes parse throw SAXException, which goes to the
		// caller.
		Document doc = db.parse(urlConnection.getInputStream());
		NodeList collection = doc.getElementsByTagName("GeometryCollection");
		// With no GeometryCollection element, the point list stays empty and the returned text is
		// null.
		if (collection.getLength() > 0)
		{
			// Reads the value found three first-child steps below the first GeometryCollection
			// element.
			String path = collection.item(0).getFirstChild().getFirstChild().getFirstChild().getNodeValue();
			
			// A match needs a longitude,latitude,altitude triple (KML order) with decimal points,
			// followed by a space.
			Pattern pattern = Pattern.compile("(-?\\d+\\.\\d+),(-?\\d+\\.\\d+),\\d+\\.\\d+\\ ");
			
			Matcher matcher = pattern.matcher(path);
			while (matcher.find()) {
				// GeoPoint takes latitude first, so group 2 comes first, and the int cast
				// truncates toward zero. For example, "2.5,48.25,0.0 " gives GeoPoint(48250000,
				// 2500000).
				points.add(new GeoPoint(	 
						(int)(Double.parseDouble(matcher.group(2)) * 1E6),
						(int)(Double.parseDouble(matcher.group(1)) * 1E6))
						);
			}
		}
		
		// The text passed along comes from the first child of the node just before the
		// GeometryCollection element.
		return new USNTPathInfo(points, collection.getLength() > 0 ? collection.item(0).getPreviousSibling().getFirstChild().getNodeValue() : null);
		
	}
	
	/**
	 * @param address
	 * @param context
	 * @return
	 * @throws IOException
	 */
	public static final Address getAddress(String address, Context context) throws IOException {
		Geocoder g = new Geocoder(context, Locale.getDefault());

		List<Address> addresses = g.getFromLocationName(address, 1);
		// Asks for at most one match and returns null when the geocoder finds none.
		return ((addresses.size() == 0) ? null : addresses.get(0)); 
	}
	
	/**
	 * Translate geopoint into address instance 
	 * 
	 * @param geopoint coordinates in microdegrees E6
	 * @param context 
	 * @return
	 * @throws IOException
	 */
	public static final Address geopointToAddress(GeoPoint geopoint,Context context) throws IOException {
		// Microdegree values are converted back to degrees before the reverse lookup.
		return coordinatesToAddress(USNTLocationHelper.from1E6(geopoint.getLatitudeE6()), USNTLocationHelper.from1E6(geopoint.getLongitudeE6()), context);
	}

	/**
	 * Translate latitude and longitude into address instance 
	 * 
	 * @param latitude
	 * @param longitude
	 * @param context 
	 * @return
	 * @throws IOException
	 */
	public static final Address coordinatesToAddress(double latitude,double longitude,Context context) throws IOException {
		Geocoder g = new Geocoder(context, Locale.getDefault());
		List<Address> addresses = g.getFromLocation(latitude, longitude, 1);
		// Like getAddress, this keeps only the first match, or returns null when there is none.
		return ((addresses.size() == 0) ? null : addresses.get(0));
	}
	
	/**
	 * Translate address instance into geopoint
	 * 
	 * @param address
	 * @return
	 */
	public static final GeoPoint addressToGeopoint(Address address) {
		Double latitude1E6 = USNTLocationHelper.get1E6Latitude(address);
		Double longitude1E6 = USNTLocationHelper.get1E6Longitude(address);
		
		// intValue drops any fractional part of the values from USNTLocationHelper.
		return new GeoPoint(latitude1E6.intValue(), longitude1E6.intValue());
	}
	
	public static final String getStreetViewURI(Address address) {
		// For latitude 48.25 and longitude 2.5 this yields
		// "google.streetview:cbll=48.25,2.5&cbp=1,180,,0,2.0".
		StringBuilder uri = new StringBuilder();
		
		uri.append("google.streetview:");
		uri.append("cbll=");
		uri.append(address.getLatitude());
		uri.append(",");
		uri.append(address.getLongitude());
		uri.append("&cbp=1,180,,0,2.0");
	
		return uri.toString();
	}
	
	public static final void launchStreetViewActivity(Address address, Context context) {
		
		// If no installed activity handles this URI scheme, startActivity throws
		// ActivityNotFoundException.
		context.startActivity(new Intent(
				android.content.Intent.ACTION_VIEW,
                Uri.parse(USNTMapsHelper.getStreetViewURI(address))));
	}
	
	public static final String toDot(double val) {
		// Yields the decimal text of val with any comma turned into a dot.
		return String.valueOf(val).replace(',', '.');
	}
}
