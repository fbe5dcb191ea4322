/*
 * Binds a list of UploadFileEntity rows to RecyclerView items. Each row shows a thumbnail, a name
 * with a suffix chosen by file type, a size, and an upload state with icon and progress. The
 * selectionMode field decides whether each row shows a checkbox image that reflects the entity's
 * selected flag, and setSelectionMode rebinds every row when it changes. Row taps go to one
 * OnItemClickListener, which receives the tapped position and the whole backing list.
 */
package com.daltatro.ips.blockchain.ui.myupload.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.daltatro.ips.blockchain.R;
import com.daltatro.ips.blockchain.ui.entity.UploadFileEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MyUploadListAdapter extends RecyclerView.Adapter<MyUploadListAdapter.ViewHolder> {
    /**
     * Held by reference as passed in, and getFileList hands back this same list.
     */
    private List<UploadFileEntity> fileList;
    private Context context;
    private LayoutInflater inflater;
    private OnItemClickListener itemClickListener;
    /**
     * 0 hides the checkboxes and any other value shows them; set it through setSelectionMode so
     * the rows are rebound.
     */
    int selectionMode=0;

    public MyUploadListAdapter(Context context, List<UploadFileEntity> fileList) {
        this.context = context;
        this.fileList = fileList;
        this.inflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself, and the parent
        // is passed only to resolve layout params.
        View view = inflater.inflate(R.layout.activity_myupload_item_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyUploadListAdapter.ViewHolder holder, final int position) {
        final UploadFileEntity entity = fileList.get(holder.getAdapterPosition());

        if (selectionMode==0){
            holder.checkBox.setVisibility(View.GONE);
            // Resets the image even while it is hidden, so a recycled row holds no stale chosen
            // mark.
            holder.checkBox.setImageResource(R.drawable.zyl_unchosen);
        }else {
            holder.checkBox.setVisibility(View.VISIBLE);
            if (entity.isSelect()){
                holder.checkBox.setImageResource(R.drawable.zyl_chosen);
            }else {
                holder.checkBox.setImageResource(R.drawable.zyl_unchosen);
            }
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the position at tap time rather than the bound one, so insertions or
                // removals made since binding don't shift which row is reported; a listener must
                // be set before any row is tapped.
                itemClickListener.onItemClickListener(holder.getAdapterPosition(),fileList);
            }
        });

        //显示列表文件缩略图
        if (fileList.get(position).getFileType()!=null){
            // Type "4" gets a fixed drawable, and every other non-null type is decoded by Glide
            // from its local file path as a center-cropped bitmap.
            if (fileList.get(position).getFileType().equals("4")){
                holder.thumbnail.setImageResource(R.drawable.zyl_img_defaultaudiorecord);
            }
            else {
                Glide.with(context).load(Uri.fromFile(new File(fileList.get(position).getyFilePath())))
                        .asBitmap()
                        .centerCrop()
                        .into(holder.thumbnail);
            }

            // Suffix by type: "1" and "3" add .jpg, "2" adds .mp4 and "4" adds .m4a; any other
            // value leaves the name text as it was.
            if (fileList.get(position).getFileType().equals("1")){
                holder.nameText.setText(fileList.get(position).getFileName()+".jpg");
            }else if (fileList.get(position).getFileType().equals("2")){
                holder.nameText.setText(fileList.get(position).getFileName()+".mp4");
            }else if (fileList.get(position).getFileType().equals("3")){
                holder.nameText.setText(fileList.get(position).getFileName()+".jpg");
            }else if (fileList.get(position).getFileType().equals("4")){
                holder.nameText.setText(fileList.get(position).getFileName()+".m4a");
            }
        }

        // The size is shown as stored with "MB" appended and no unit conversion, so a stored 2.5
        // shows as 2.5MB.
        holder.totalSizeText.setText(fileList.get(position).getFileSize() + "MB");//显示文件大小

        if (fileList.get(position).getuFileState()!=null){
            // State "0" shows the uploading label and icon, and any other non-null state shows the
            // completed label, icon and progress value; a null state leaves these views as they
            // were.
            if (fileList.get(position).getuFileState().equals("0")){
                holder.stateText.setText("正在上传");
                holder.stateIcon.setImageResource(R.drawable.zyl_icon_uploading);
            }else {
                holder.stateText.setText("上传完毕");
                // getfUpload is cast to int, which drops any fraction, so 99.7 shows as 99 on the
                // bar.
                holder.progressBar.setProgress((int) fileList.get(position).getfUpload());
                holder.stateIcon.setImageResource(R.drawable.zyl_icon_completed);
            }
        }
    }

    @Override
    public int getItemCount() {
        return fileList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView checkBox;
        private ImageView thumbnail;
        private TextView stateText;
        private TextView nameText;
        public ProgressBar progressBar;
        private TextView speedText;
        private TextView totalSizeText;
        private ImageView stateIcon;

        public ViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.activity_myupload_layout_item_cb);
            thumbnail = itemView.findViewById(R.id.activity_myupload_layout_item_iv);
            stateText = itemView.findViewById(R.id.activity_myupload_layout_item_state_tv);
            nameText = itemView.findViewById(R.id.activity_myupload_layout_item_name_tv);
            progressBar = itemView.findViewById(R.id.activity_myupload_layout_item_pb);
            speedText = itemView.findViewById(R.id.activity_myupload_layout_item_speed_tv);
            totalSizeText = itemView.findViewById(R.id.activity_myupload_layout_item_total_tv);
            stateIcon = itemView.findViewById(R.id.activity_myupload_layout_item_state_iv);
        }
    }

    public interface OnItemClickListener{
        void onItemClickListener(int position,List<UploadFileEntity> fileEntities);
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.itemClickListener=listener;
    }

    public void setSelectionMode(int mode){
        this.selectionMode=mode;
        notifyDataSetChanged();
    }

    public List<UploadFileEntity> getFileList(){
        // Replaces a null list with a new empty one, so the caller gets a non-null list it can add
        // to.
        if (fileList==null){
            fileList=new ArrayList<>();
        }
        return this.fileList;
    }
}
