package cn.com.obrafen.modernlady.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.com.obrafen.modernlady.datasource.IndexedListItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Brand index screen. Data is fetched as soon as the activity is created, with no location step
 * before it.
 */
public class BrandListActivity extends IndexedListActivity {
    private static final String TAG = "BrandListActivity";

	// methods overridden from abstract base class/implemented interface IndexedListActivity

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		fetchRemoteData();
	}

	@Override
	public List<IndexedListItem> parseDataListFromJsonData(JSONObject jsonData) {
		List<IndexedListItem> dataList = null;

		try {
			// there're exact number of items which are the sum of values of 'brand_count'
			dataList = new ArrayList<IndexedListItem>(parseTotalBrands(jsonData.getJSONObject("brand_count")));
			// make sure brands of the 'other' categories are at the end of the list
			final List<IndexedListItem> otherDataList = new ArrayList<IndexedListItem>(dataList.size() / 2);
			
			// Brands come grouped by category ID. Any category whose ID starts with "other" is
			// held back in otherDataList. It is appended only after sorting, so those brands stay
			// unsorted at the end of the list.
			JSONObject rootObject = jsonData.getJSONObject("brand");
			Iterator<String> iter = rootObject.keys();
			
			while (iter.hasNext()) {
			    String categoryID = iter.next();
			    JSONObject categoryObject = rootObject.getJSONObject(categoryID);
			    
			    Iterator<String> iter2 = categoryObject.keys();
			    while (iter2.hasNext()) {
			        JSONObject itemObject = categoryObject.getJSONObject(iter2.next());
			        if (categoryID.startsWith("other"))
			            otherDataList.add(parseBrand(itemObject));
			        else
			        	dataList.add(parseBrand(itemObject));
			    }
			}
			
			// sort items by index key
			Collections.sort(dataList, new Comparator<IndexedListItem>() {
				@Override
				public int compare(IndexedListItem lhs, IndexedListItem rhs) {
					// Keys are single characters and compare by UTF-16 value, so the comparison is
					// case-sensitive. Collections.sort is stable, so brands with the same key keep
					// their JSON order.
					return lhs.mIndexKey.compareTo(rhs.mIndexKey);
				}
			});
			
			// append brands of the 'other' categories to the regular list
			dataList.addAll(otherDataList);
		} catch (JSONException e) {
			Log.e(TAG, "error occurred while parsing json data. " + e.getMessage());
		}

		// Null when 'brand_count' or its values cannot be parsed. Partly filled when a later field
		// fails.
		return dataList;
	}

	@Override
	public Map<String, Integer> buildIndexMap(List<IndexedListItem> dataList) {
		// Example: sorted keys A, A, B give {A=0, B=2}. A key's first run keeps its index, so the
		// unsorted 'other' brands at the end do not move a letter away from the regular brands.
		Map<String, Integer> indexMap = new HashMap<String, Integer>(dataList != null ? dataList.size() : 0);

		if (dataList != null && dataList.size() > 0) {
			final int itemCount = dataList.size();
			String firstItemIndexKey = "";

			// build a sparse map to leave first items for each index and empty for others with the same index
			for (int i = 0; i < itemCount; ++i) {
				final String indexKey = dataList.get(i).mIndexKey;
				if (!indexKey.equals(firstItemIndexKey) && !indexMap.containsKey(indexKey)) {
					indexMap.put(indexKey, i);
					firstItemIndexKey = indexKey;
				}
			}
		}

		return indexMap;
	}

	@Override
	public void onIndexedItemClicked(IndexedListItem clickedItem) {
		// "invalid_url" is a sentinel for a row that cannot be opened.
		if (clickedItem.mLink != null && !clickedItem.mLink.equals("") && !clickedItem.mLink.equals("invalid_url")) {
          	Intent i = new Intent(this, WebViewActivity.class);
           	i.putExtra("url", clickedItem.mLink);
           	i.putExtra("title", clickedItem.mTitle);
           	startActivity(i);
		}
	}

	// private helper methods

	/**
	 * Parse the count list of brands and return the count of total brands
	 * @param brandCount the {@link JSONObject} contains the count list of brands
	 * @return the total count of brands
	 */
	private int parseTotalBrands(JSONObject brandCount) throws JSONException {
		int totalCount = 0;
		Iterator<String> iter = brandCount.keys();
		while (iter.hasNext()) {
			totalCount += Integer.parseInt(brandCount.getString((iter.next())));
		}
		return totalCount;
	}
	
	private IndexedListItem parseBrand(JSONObject object) throws JSONException {
		IndexedListItem brandItem = new IndexedListItem();
		brandItem.mTitle = object.getString("brand_name");
		brandItem.mLink = object.getString("brand_url");
		// The index key is the first character of the title. An empty brand_name throws
		// StringIndexOutOfBoundsException, which the JSONException handler does not catch.
		brandItem.mIndexKey = brandItem.mTitle.substring(0, 1);
		return brandItem;
	}
}
