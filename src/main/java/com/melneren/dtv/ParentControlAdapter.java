/*
 * Adapts a list of integer block states to a list of images, one per entry. Each row shows the
 * unblocked image for 0, the blocked image for 1 and a background image for any other value. The
 * list passed to the constructor is used directly, so a caller that changes it should notify the
 * adapter.
 */
package com.melneren.dtv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

public class ParentControlAdapter extends BaseAdapter {
    private static final String TAG = "ParentControlAdapter";
    public static final String ITEM_PG_ITEM = "pg_item";
    private List<Integer> mData;
    private int mResource;
    private String[] mFrom;
    private int[] mTo;
    private int mSelected = -1;
    private LayoutInflater mInflater;
    private int mDecodeIndex = -1;
    public class ViewHolder {
        public ImageView imageBlock;
    }

    public ParentControlAdapter(Context context, List<Integer> data, int resource,
                          String[] from, int[] to) {
        mData = data;
        mResource = resource;
        mFrom = from;
        mTo = to;

        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view = null;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated with no parent, so the root layout parameters of `pg_item` are not applied.
            convertView = mInflater.inflate(R.layout.pg_item, null);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        view = convertView;
        // The image lookup runs on every call, including for recycled views, so the holder always
        // points at the current row's `ImageView`.
        holder.imageBlock = (ImageView) view.findViewById(R.id.image_pg);
        Integer blockState = mData.get(position);
        // Auto-unboxing means a null entry in the list would throw here.
        switch (blockState) {
            case 0:
                holder.imageBlock.setBackgroundResource(R.drawable.image_pg_unblock);
                break;
            case 1:
                holder.imageBlock.setBackgroundResource(R.drawable.image_pg_block);
                break;
            default:
                holder.imageBlock.setBackgroundResource(R.drawable.image_pg_bg);
                break;
        }

        return view;
    }

    public void setSelected(int aPos){
        mSelected = aPos;
    }
}
