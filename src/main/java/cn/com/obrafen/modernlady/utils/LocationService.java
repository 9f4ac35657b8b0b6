/*
 * Obtains one location fix, resolves it to a city name with Geocoder and reports the result
 * through a registered OnLocationRequestListener. requestCurrentLocation prefers the network
 * provider, falls back to GPS, asks for a single update and starts mTicker, which counts elapsed
 * time on the Handler once per second. If the fix comes first, mLocationListener stops the ticker
 * and reports success; if the counter passes TIME_OUT_MS first, the ticker drops the update
 * request and reports failure. The Handler is created in the constructor, so it runs on that
 * thread's Looper.
 */
package cn.com.obrafen.modernlady.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import cn.com.obrafen.modernlady.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationService {

	private static final int TIME_OUT_MS = 8 * 1000;

	private LocationManager mLocationManager;
	private Context mContext;
	private OnLocationRequestListener mListener;
	private Handler mHandler;
	private int mTimeCounter;
	private final String TAG = LocationService.class.getSimpleName();

	public static final int GEO_LATITUDE = 0;
	public static final int GEO_LONGITUDE = 1;

	/**
	 * The first run executes immediately and sets the counter to 1000; the ninth run, about 8 s
	 * later, reaches 9000 > 8000 and gives up.
	 */
	private Runnable mTicker = new Runnable() {
		@Override
		public void run() {
			mTimeCounter += 1000;
			if (mTimeCounter <= TIME_OUT_MS) {
				mHandler.postDelayed(this, 1000);
			} else {
				mLocationManager.removeUpdates(mLocationListener);
				if (mListener != null) {
					mListener.onLocationRequestFailed();
				}
			}
		}
	};

	private LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// geo is indexed by GEO_LATITUDE and GEO_LONGITUDE, the same layout that is passed to
			// onLocationRequestSucceeded.
			double[] geo = { location.getLatitude(), location.getLongitude() };
			Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
			String cityName = null;
			try {
				// Up to two addresses are requested but only the first one's locality is used;
				// cityName stays null if none is found or the lookup throws, and success is still
				// reported with the coordinates.
				List<Address> addresses = geocoder.getFromLocation(geo[GEO_LATITUDE], geo[GEO_LONGITUDE], 2);
				if (addresses.size() > 0) {
					cityName = addresses.get(0).getLocality();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Cancels the pending timeout so that failure is not reported as well.
			mHandler.removeCallbacks(mTicker);
			if (mListener != null) {
				mListener.onLocationRequestSucceeded(geo, cityName);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}

		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onProviderDisabled(String provider) {}
	};

	public LocationService(Context context) {
		mContext = context;
		mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		mHandler = new Handler();
	}

	/**
	 * Success delivers the coordinates and a possibly null city name, failure means the timeout
	 * expired, and the provider-disabled callback fires when neither network nor GPS is enabled.
	 */
	public interface OnLocationRequestListener {

		public void onLocationRequestSucceeded(double[] geo, String cityName);

		public void onLocationRequestFailed();

		public void onLocationProviderDisabled(String provider);
	}

	public void registerLocationRequestListener(OnLocationRequestListener listener) {
		if (mListener != listener) {
			mListener = listener;
		}
	}

	public void requestCurrentLocation() {
		// If fine or coarse location permission is missing, the method returns without calling any
		// listener method.
		if (mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		String provider = null;
		if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			provider = LocationManager.NETWORK_PROVIDER;
		} else if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			provider = LocationManager.GPS_PROVIDER;
			// GPS is only the fallback, and the user is warned through MessageCenter before the
			// request starts.
			MessageCenter.showMessage(MessageCenter.TYPE_WARNING, R.string.request_location_with_gps_provider);
		} else {
			if (mListener != null) {
				// provider is still null on this path, so the listener receives null.
				mListener.onLocationProviderDisabled(provider);
			}
			return;
		}
		// A null Looper delivers the callback on the calling thread's Looper.
		mLocationManager.requestSingleUpdate(provider, mLocationListener, null);
		// Resetting the counter before posting the ticker gives each request a full timeout
		// window.
		mTimeCounter = 0;
		mHandler.post(mTicker);
	}

	public void cancelLocationRequest() {
		mLocationManager.removeUpdates(mLocationListener);
	}
}
