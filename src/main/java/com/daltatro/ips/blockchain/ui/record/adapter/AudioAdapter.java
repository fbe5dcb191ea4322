/*
 * Fills a list view with recordings: each row shows a FileBean's file name and its duration in
 * seconds, taken from the list passed in.
 */
package com.daltatro.ips.blockchain.ui.record.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.daltatro.ips.blockchain.R;
import com.daltatro.ips.blockchain.ui.record.model.FileBean;

import java.util.List;

/**
 * Lists recordings by name and length.
 */
public class AudioAdapter extends BaseAdapter {
    private final Context context;
    /**
     * The list is held, not copied, so changes the caller makes to it show up after
     * notifyDataSetChanged.
     */
    private final List<FileBean> fileBeans;
    private final int layoutId;

    public AudioAdapter(Context context, List<FileBean> fileBeans, int layoutId) {
        this.context = context;
        this.fileBeans = fileBeans;
        this.layoutId = layoutId;
    }

    @Override
    public int getCount() {
        return fileBeans.size();
    }

    @Override
    public Object getItem(int position) {
        return fileBeans.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row's position serves as its id, so ids move when items are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused; otherwise layoutId is inflated with the parent for its layout
        // params but not attached, because the list view attaches it. The layout must contain
        // file_item_name_tv and file_item_duration_tv.
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(layoutId, parent, false);
        // A FileBean with duration 12 is shown as "12s".
        FileBean fileBean = fileBeans.get(position);
        ((TextView) view.findViewById(R.id.file_item_name_tv)).setText(fileBean.getFile().getName());
        ((TextView) view.findViewById(R.id.file_item_duration_tv)).setText(fileBean.getDuration() + "s");
        return view;
    }
}
