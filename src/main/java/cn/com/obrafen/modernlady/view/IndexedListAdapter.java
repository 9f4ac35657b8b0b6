/*
 * Binds a list of IndexedListItem entries to TextView rows that show each item's title. Items with
 * a non-empty link use the clickable colour and a pressed background, and forward clicks to the
 * registered listener. Items with a null or empty link are drawn grey and get no click handler.
 * Both colours are resolved from resources once, in the constructor.
 */
package cn.com.obrafen.modernlady.view;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.obrafen.modernlady.R;
import cn.com.obrafen.modernlady.datasource.IndexedListItem;

import java.util.List;

public class IndexedListAdapter extends BaseAdapter {

    private static final String TAG = "IndexedListAdapter";
    private List<IndexedListItem> mDataList;
    private OnIndexedItemClickListener mItemClickListener;
    private int mClickableTextColor;
    private int mUnclickableTextColor;

    public interface OnIndexedItemClickListener {
        void onItemClicked(IndexedListItem listItem);
    }

    public IndexedListAdapter(List<IndexedListItem> dataList, Context context) {
        mDataList = dataList;
        mClickableTextColor = context.getResources().getColor(R.color.title_black);
        mUnclickableTextColor = context.getResources().getColor(R.color.gray);
    }

    public void setOnIndexedItemClickListener(OnIndexedItemClickListener listener) {
        mItemClickListener = listener;
    }

    @Override
    public int getCount() {
        return mDataList == null ? 0 : mDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataList == null ? null : mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids do not follow items when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is, so both branches below must set its colour, background
        // and listener.
        TextView itemView = convertView != null ? (TextView) convertView : (TextView)
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.indexed_list_item, parent, false);
        IndexedListItem listItem = mDataList.get(position);
        itemView.setText(listItem.mTitle);

        if (listItem.mLink == null || listItem.mLink.equals("")) {

            itemView.setTextColor(mUnclickableTextColor);

            // Clears the pressed background and click handler that a recycled row may still carry
            // from a linkable item.
            itemView.setBackgroundDrawable(null);
            itemView.setOnClickListener(null);
        } else {

            itemView.setTextColor(mClickableTextColor);

            itemView.setBackgroundResource(R.drawable.press_responsive_bg_transparent);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item is looked up by position when the click happens, not when the row
                    // was bound.
                    Log.d(TAG, "goto: " + mDataList.get(position).mLink);
                    // The listener is optional; with none set, a click only logs the link.
                    if (mItemClickListener != null) {
                        mItemClickListener.onItemClicked(mDataList.get(position));
                    }
                }
            });
        }
        return itemView;
    }
}
