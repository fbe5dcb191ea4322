/*
 * Shows the names of a list of SpinnerChooseEntity objects in rows inflated from
 * item_spinner_choose, and sends every row click to one MyItemClickListener. Each bound row
 * carries its adapter position as its view tag. The listener receives only the clicked View and
 * reads getTag() to learn which entity was picked. The constructor keeps the caller's list by
 * reference, so the caller's later changes show after a notify call.
 */
package com.daltatro.ips.blockchain.ui.video.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daltatro.ips.blockchain.R;
import com.daltatro.ips.blockchain.ui.video.entity.SpinnerChooseEntity;

import java.util.ArrayList;

/**
 * Lists the choices of a popup; each row is tagged with its index, which the click listener reads.
 */
public class SpinnerChooseAdapter extends RecyclerView.Adapter<SpinnerChooseAdapter.ViewHolder> {
    private final Context context;
    private final MyItemClickListener itemClickListener;
    /**
     * The caller's list itself, not a copy; its size is what getItemCount reports.
     */
    private final ArrayList<SpinnerChooseEntity> entities;

    /**
     * Receives the clicked row view, whose tag holds its position as an Integer.
     */
    public interface MyItemClickListener {
        void onItemClick(View view);
    }

    public SpinnerChooseAdapter(Context context, MyItemClickListener itemClickListener, ArrayList<SpinnerChooseEntity> entities) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.entities = entities;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_spinner_choose, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.nameText.setText(entities.get(position).getName());
        // The tag is reset on every bind because rows are recycled. For example, a row reused for
        // position 3 gets tag 3, replacing its old position.
        holder.itemView.setTag(position);
        // A new listener is set on every bind, and each one forwards to the same
        // itemClickListener.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickListener.onItemClick(v);
            }
        });
    }

    @Override
    public int getItemCount() {
        return entities.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Looked up once when the holder is created, then reused on each bind.
         */
        private final TextView nameText;

        ViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.item_spinner_choose_tv);
        }
    }
}
