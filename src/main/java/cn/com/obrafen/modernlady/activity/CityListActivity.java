/*
 * A city picker built on the indexed list. On create it asks a location service for the current
 * position. Success appends the longitude and latitude to the API URL before fetching, and failure
 * fetches without them. The JSON reply becomes a flat list: a located-city header and entry, an
 * optional hot-city section, then a header followed by its cities for each letter key. The list is
 * then sorted by index key, so the empty-key rows come first. buildIndexMap maps each non-empty
 * key to its first row, and tapping a city with a usable link opens the map screen with that URL.
 */
package cn.com.obrafen.modernlady.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import cn.com.obrafen.modernlady.R;
import cn.com.obrafen.modernlady.datasource.IndexedListItem;
import cn.com.obrafen.modernlady.utils.LocationService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityListActivity extends IndexedListActivity {
    private static final String TAG = "CityListActivity";

    /**
     * Created in onCreate; its listener callbacks are what trigger fetchRemoteData, so nothing is
     * fetched here directly.
     */
    private LocationService mLocationService;

	// methods overridden from abstract base class/implemented interface IndexedListActivity
	@Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
    	mLocationService = new LocationService(this);
    	mLocationService.registerLocationRequestListener(new LocationRequestListener());
    	mLocationService.requestCurrentLocation();
	}

	@Override
    public List<IndexedListItem> parseDataListFromJsonData(JSONObject jsonData) {
        List<IndexedListItem> dataList = null;

        try {
            // there're exact number of items which are the sum count of all sections
            dataList = new ArrayList<IndexedListItem>(getItemCountFromJsonData(jsonData));

            final String addressURLPrefix = jsonData.getString("address_url");
            
            // special handling to 'Located City'
            final IndexedListItem locatedCityHeaderItem = new IndexedListItem();
            // The empty link makes taps on this header do nothing, and the empty key sorts it to
            // the top.
            locatedCityHeaderItem.mTitle = "定位到的城市";
            locatedCityHeaderItem.mLink = "";
            locatedCityHeaderItem.mIndexKey = "";
            dataList.add(locatedCityHeaderItem);
            
            final IndexedListItem locatedCityItem = new IndexedListItem();
            locatedCityItem.mIndexKey = "";
            if (jsonData.has("current_city")) {
	            final JSONObject curCityObject = jsonData.getJSONObject("current_city");
	            
	            locatedCityItem.mTitle = curCityObject.getString("name");
	            locatedCityItem.mLink = curCityObject.getString("url");
	            
	            // "invalid_url" marks a row that onIndexedItemClicked ignores, so a located city
	            // without a URL cannot be opened.
	            if (locatedCityItem.mLink == null || locatedCityItem.mLink.equals(""))
	            	locatedCityItem.mLink = "invalid_url";
            } else {
            	// when no location auto-detected, we will use default predefined value
            	locatedCityItem.mTitle = getString(R.string.city_list_located_city_default_text_value);
            	locatedCityItem.mLink = "invalid_url";
            }
            
            dataList.add(locatedCityItem);

            JSONArray curArray;
            
            // hot city
            if (jsonData.getBoolean("hasHotCity")) {
	            final JSONObject hotObject = jsonData.getJSONObject("hot_city");
	            
	            // add a header to the dataList
	            final IndexedListItem hotCityHeaderItem = new IndexedListItem();
	            hotCityHeaderItem.mTitle = "热门城市";
	            hotCityHeaderItem.mLink = "";
	            hotCityHeaderItem.mIndexKey = "";
	            dataList.add(hotCityHeaderItem);

	            Iterator<String> iter = hotObject.keys();
	            while (iter.hasNext()) {
	            	curArray = hotObject.getJSONArray(iter.next());
	            	
	            	final int cityCount = curArray.length();
	            	for (int i = 0; i < cityCount; ++i) {
			            final IndexedListItem cityItem = new IndexedListItem();
			            
			            cityItem.mTitle = curArray.getString(i);
			            // The link is the address_url prefix with the raw city name appended
			            // directly.
			            cityItem.mLink = addressURLPrefix + cityItem.mTitle;
		            	// The empty key keeps hot cities beside the located-city rows at the top
		            	// and out of the index map.
		            	cityItem.mIndexKey = "";
			            
			            dataList.add(cityItem);
	            	}
	            }
            }
            
            // other cities
            if (jsonData.getBoolean("hasCity")) {
	            final JSONObject cityObject = jsonData.getJSONObject("city");
	
	    		Iterator<String> iter = cityObject.keys();
	    		while (iter.hasNext()) {
	    			final String key = iter.next();
	    			
	    			IndexedListItem indexHeaderItem = new IndexedListItem();
	    			
	    			indexHeaderItem.mTitle = key;
	    			indexHeaderItem.mLink = "";
	    			// The header carries its section's key, so sorting keeps it with that
	    			// section's cities.
	    			indexHeaderItem.mIndexKey = key;
	    			
	    			dataList.add(indexHeaderItem);

	    			curArray = cityObject.getJSONArray(key);
	    			
	            	final int cityCount = curArray.length();
	            	for (int i = 0; i < cityCount; ++i) {
			            final IndexedListItem cityItem = new IndexedListItem();
			            
			            cityItem.mTitle = curArray.getString(i);
			            cityItem.mLink = addressURLPrefix + cityItem.mTitle;
		            	cityItem.mIndexKey = key;
			            
			            dataList.add(cityItem);
	            	}
	    		}
            }
            
            // sort items by index key
			Collections.sort(dataList, new Comparator<IndexedListItem>() {
				@Override
				public int compare(IndexedListItem lhs, IndexedListItem rhs) {
					return lhs.mIndexKey.compareTo(rhs.mIndexKey);
				}
			});
        } catch (JSONException e) {
        }

        // A JSONException stops parsing, and the rows added so far are returned unsorted.
        return dataList;
    }

    @Override
    public Map<String, Integer> buildIndexMap(List<IndexedListItem> dataList) {
		Map<String, Integer> indexMap = new HashMap<String, Integer>(dataList != null ? dataList.size() : 0);

		if (dataList != null && dataList.size() > 0) {
			final int itemCount = dataList.size();
			String firstItemIndexKey = "";

			// build a sparse map to leave first items for each index and empty for others with the same index
			for (int i = 0; i < itemCount; ++i) {
				IndexedListItem item = dataList.get(i);
				// Empty keys are skipped, so the top rows get no index entry. For example, sorted
				// keys "", "", "A", "A", "B" give {A=2, B=4}.
				if (item.mIndexKey != null && !item.mIndexKey.equals("") && !item.mIndexKey.equals(firstItemIndexKey)) {
					indexMap.put(item.mIndexKey, i);
					firstItemIndexKey = item.mIndexKey;
				}
			}
		}

		return indexMap;
    }

    @Override
    public void onIndexedItemClicked(IndexedListItem clickedItem) {
        // Headers (empty link) and rows marked "invalid_url" do nothing when tapped.
        if (clickedItem.mLink != null && !clickedItem.mLink.equals("") && !clickedItem.mLink.equals("invalid_url")) {
        	Intent i = new Intent(CityListActivity.this, ShopMapActivity.class);
        	i.putExtra("url", clickedItem.mLink);
        	startActivity(i);
        }
    }

    // private helper methods
    private int getItemCountFromJsonData(JSONObject jsonData) {
    	// Counts the keys of hot_city and city plus one for the located city; a JSONException
    	// returns the count reached so far.
    	int totalCount = 0;
    	
        try {
        	if (jsonData.getBoolean("hasHotCity")) {
	            final JSONObject hotObject = jsonData.getJSONObject("hot_city");
	        	totalCount += hotObject.length();
        	}
        	
        	if (jsonData.getBoolean("hasCity")) {
	            final JSONObject cityObject = jsonData.getJSONObject("city");
	    		totalCount += cityObject.length();
        	}

        	// we count a pseudo item for "Located City"
        	totalCount++;
        } catch (JSONException e) {
        }

        return totalCount;
    }

    private class LocationRequestListener implements LocationService.OnLocationRequestListener {
        @Override
        public void onLocationProviderDisabled(String provider) {
        	// Only prompts the user; this path does not fetch the list.
        	showEnableLocationServiceDialog();
        }
        
        @Override
        public void onLocationRequestSucceeded(double[] geoPoint, String cityName) {
        	final String apiURLStr = getRemoteAPIUrl();
        	if (apiURLStr != null) {
        		// Coordinates are appended as extra query parameters and the URL is replaced
        		// before fetching, so the fetch uses them; with no API URL, nothing is fetched.
        		final String newAPIURLStr = apiURLStr + "&lng=" + geoPoint[LocationService.GEO_LONGITUDE] + "&lat=" + geoPoint[LocationService.GEO_LATITUDE];
        		setRemoteAPIUrl(newAPIURLStr);
        		fetchRemoteData();
        	}
        }

        @Override
        public void onLocationRequestFailed() {
        	// Without a location the list still loads, using the unmodified URL.
        	fetchRemoteData();
        }
    }
    
    private void showEnableLocationServiceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        builder.setTitle(R.string.enable_location_dialog_title)
               .setMessage(R.string.enable_location_dialog_message)
               .setPositiveButton(R.string.enable_location_dialog_button_enable, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) {
                	   // Opens the system location settings screen.
                	   Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                	   startActivity(intent);
                   }
               })
               .setNegativeButton(R.string.enable_location_dialog_button_cancel, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) {
                	   // Declining the dialog cancels the pending location request.
                	   mLocationService.cancelLocationRequest();
                   }
               });
        
        builder.create().show();
    }
}
