/*
 * Shows a remote JSON list with a vertical alphabet indexer beside it; subclasses decide how the
 * JSON becomes items, how index keys map to list positions, and what a tap does. onCreate reads
 * the title, the data URL and an optional background image from the Intent extras, but does not
 * load data. fetchRemoteData must be called for the list to appear. It runs a background task that
 * downloads the JSON and parses it through the subclass hooks, then builds the adapter, list view
 * and indexer on the UI thread. The indexer and the list's scroll position follow each other, and
 * mIsScrolledByIndexer stops the two from feeding back into each other.
 */
package cn.com.obrafen.modernlady.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.obrafen.modernlady.Application;
import cn.com.obrafen.modernlady.R;
import cn.com.obrafen.modernlady.datasource.IndexedListItem;
import cn.com.obrafen.modernlady.utils.Config;
import cn.com.obrafen.modernlady.utils.ConnectionUtils;
import cn.com.obrafen.modernlady.view.ImageLoadingIndicator;
import cn.com.obrafen.modernlady.view.IndexedListAdapter;
import cn.com.obrafen.modernlady.view.VerticalAlphabetIndexerView;

import com.flurry.android.FlurryAgent;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Subclasses implement the three abstract hooks at the bottom. The values in the map returned by
 * buildIndexMap are used directly as list positions for setSelection.
 */
public abstract class IndexedListActivity extends Activity {

    private static final String TAG = "IndexedListActivity";

    private ImageLoadingIndicator mLoadingIndicatorView;
    private ListView mListView;
    private VerticalAlphabetIndexerView mIndexer;

    /**
     * Read on the worker thread in doInBackground. onCreate prefixes a relative path with
     * Config.BASE_URL, but setRemoteAPIUrl stores its argument unchanged.
     */
    private String mRemoteAPIUrl;

    /**
     * Both stay null until a fetch succeeds, and both are assigned on the worker thread by
     * parseJsonResult.
     */
    private List<IndexedListItem> mDataList;
    private Map<String, Integer> mIndexMap;
    private IndexedListAdapter mAdapter;

    /**
     * One-shot flag. It is set just before an indexer-driven setSelection, so the onScroll call
     * that follows skips re-highlighting and then clears it.
     */
    private boolean mIsScrolledByIndexer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_indexed_list);

        // An IndexedListActivity is not allowed to create without an Intent.
        if (getIntent() == null || getIntent().getExtras() == null) {
            // The return keeps the code below from reading extras that do not exist.
            finish();
            return;
        }

        mIsScrolledByIndexer = false;

        // Set the activity title.
        String title = getIntent().getExtras().getString("title");
        TextView titleTextView = (TextView) findViewById(R.id.indexed_list_view_title);
        titleTextView.setText(title);

        // Get the target URL of remote data.
        mRemoteAPIUrl = getIntent().getExtras().getString("url");
        // The "url" extra is required here, because startsWith is called on it directly; for
        // example "/list" becomes Config.BASE_URL + "/list".
        if (mRemoteAPIUrl.startsWith("/")) {
            mRemoteAPIUrl = Config.BASE_URL + mRemoteAPIUrl;
        }

        // Get background bitmap if has.
        boolean hasBackground = getIntent().getExtras().getBoolean("hasBackground");
        if (hasBackground) {
            // When "hasBackground" is true, this byte array extra must be present. decodeByteArray
            // returns null for bytes it cannot decode, which is why the null check follows.
            byte[] backgroundBitmapArray = getIntent().getByteArrayExtra("background_byte_array");
            Bitmap background =
                    BitmapFactory.decodeByteArray(backgroundBitmapArray, 0, backgroundBitmapArray.length);
            if (background != null) {
                BitmapDrawable backgroundDrawable = new BitmapDrawable(getResources(), background);
                findViewById(R.id.indexed_list_container_frame).setBackgroundDrawable(backgroundDrawable);
            }
        }

        // Init loading indicator.
        mLoadingIndicatorView = (ImageLoadingIndicator) findViewById(R.id.loading_indicator);
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onResume() {
      super.onResume();
      MobclickAgent.onResume(this);
      ((Application)getApplication()).activityResumed();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        ((Application)getApplication()).activityPaused();
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onBackPressed() {
        finish();
        // The custom pop_in/pop pair replaces the default transition only on API 16 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Cancel default system transition effect.
            overridePendingTransition(R.anim.pop_in, R.anim.pop);
        }
    }

    public void fetchRemoteData() {
        // Use FetchRemoteDataTask to fetch remote data in async way.
        FetchRemoteDataTask task = new FetchRemoteDataTask();
        // The thread-pool executor lets this task run alongside other AsyncTasks instead of
        // waiting in the default serial queue. Each call starts a new task.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public String getRemoteAPIUrl() {
        return mRemoteAPIUrl;
    }

    /**
     * Null or empty values are ignored. The new URL is used by the next fetchRemoteData, and no
     * BASE_URL prefix is added here.
     */
    public void setRemoteAPIUrl(String remoteAPIUrl) {
        if (remoteAPIUrl == null || remoteAPIUrl.equals("")) {
            return;
        }

        if (!remoteAPIUrl.equals(mRemoteAPIUrl)) {
            mRemoteAPIUrl = remoteAPIUrl;
        }
    }

    /**
     * Called from doInBackground, so the subclass hooks run off the UI thread. A null parse result
     * becomes an empty list, so the adapter and buildIndexMap always get a non-null list.
     */
    private void parseJsonResult(JSONObject jsonResult) {
        mDataList = parseDataListFromJsonData(jsonResult);
        if (mDataList == null) {
            mDataList = new ArrayList<IndexedListItem>();
        }
        mIndexMap = buildIndexMap(mDataList);
    }

    /**
     * Requires parseJsonResult to have run, since the adapter wraps mDataList.
     */
    private void initListAdapter() {
        mAdapter = new IndexedListAdapter(mDataList, this);
        mAdapter.setOnIndexedItemClickListener(mIndexedItemClickListener);
    }

    private void initListView() {
        mListView = (ListView) findViewById(R.id.indexed_list_view);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItemPosition, int visibleItemCount, int totalItemCount) {
                // Nothing to highlight until the list has items.
                if (IndexedListActivity.this.mAdapter.getCount() <= 0) {
                    return;
                }

                if (IndexedListActivity.this.mIndexer == null) {
                    return;
                }

                if (mIsScrolledByIndexer) {
                    mIsScrolledByIndexer = false;
                    return;
                }

                IndexedListItem item = (IndexedListItem) IndexedListActivity.this.mAdapter.getItem(firstVisibleItemPosition);
                if (item != null && item.mIndexKey != null && !item.mIndexKey.equals("")) {
                    // Only the first character of the top visible item's key is used; for example,
                    // a key "Beijing" highlights 'B'.
                    IndexedListActivity.this.mIndexer.setHighlightIndexViewByIndex(item.mIndexKey.charAt(0));
                }
            }
        });

        TextView emptyView = new TextView(this);
        emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        emptyView.setText(R.string.no_data);
        // Shown when the adapter is empty, for example when the parse hook returned null.
        mListView.setEmptyView(emptyView);

        // Set up the index.
        mIndexer = (VerticalAlphabetIndexerView) findViewById(R.id.indexed_list_view_indexer);
        // The indexer gets the keys in the map's own iteration order, so the Map type the subclass
        // returns decides their order.
        List<String> indexerKeys = new ArrayList<String>(mIndexMap.keySet());
        mIndexer.initWithDataList(indexerKeys);
        mIndexer.setIndexStateListener(mIndexChangedListener);
    }

    private VerticalAlphabetIndexerView.IndexStateListener mIndexChangedListener = new VerticalAlphabetIndexerView.IndexStateListener() {
        @Override
        public void onIndexChanged(char newIndex) {
            // Only single-character keys can match here. With a map {"A":0, "B":12}, choosing 'B'
            // selects position 12, and a letter missing from the map does nothing.
            Integer indexPosition = mIndexMap.get(String.valueOf(newIndex));
            if (indexPosition != null) {
                IndexedListActivity.this.mIsScrolledByIndexer = true;
                mListView.setSelection(indexPosition);
            }
        }
    };

    private IndexedListAdapter.OnIndexedItemClickListener mIndexedItemClickListener = new IndexedListAdapter.OnIndexedItemClickListener() {
        @Override
        public void onItemClicked(IndexedListItem item) {
            IndexedListActivity.this.onIndexedItemClicked(item);
        }
    };

    // Notify the application that the user is leaving this activity.
    @Override
    public void onUserLeaveHint () {
        ((Application)getApplication()).onUserLeaveHint();
    }

    /**
     * Runs on the worker thread. It may return null, which is treated as an empty list.
     */
    public abstract List<IndexedListItem> parseDataListFromJsonData(JSONObject jsonData);

    /**
     * Keys are index letters and values are list positions within dataList.
     */
    public abstract Map<String, Integer> buildIndexMap(List<IndexedListItem> dataList);

    public abstract void onIndexedItemClicked(IndexedListItem item);

    private class FetchRemoteDataTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            // Show loading indicator.
            if (mLoadingIndicatorView != null) {
                mLoadingIndicatorView.startIndicating();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Fetch remote data.
            JSONObject jsonResult = ConnectionUtils.fetchJsonObjectByRequestingUrl(mRemoteAPIUrl);
            boolean ret = true;
            if (jsonResult != null) {
                parseJsonResult(jsonResult);
            } else {
                ret = false;
            }

            return ret;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // If not success, tip toast.
            mLoadingIndicatorView.stopIndicating();

            // On failure the adapter and list are never set up, so the screen keeps its empty
            // layout and shows a toast.
            if (!result) {
                Toast.makeText(IndexedListActivity.this, R.string.indexed_list_activity_fetch_data_error_msg, Toast.LENGTH_SHORT).show();
            } else {
                // The adapter must exist before initListView, which attaches it to the list.
                initListAdapter();
                initListView();
            }
        }

    }

}
