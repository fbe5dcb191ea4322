/*
 * Renders download entries as list rows, from a list it shares with its caller rather than copies.
 * The caller changes that list through getFileList and then calls notifyDataSetChanged. Each bind
 * shows or hides the checkbox according to selectMode and loads a thumbnail or the audio icon. It
 * also shows the name with an extension chosen by file type, the size, and a state taken from the
 * download state. Row taps go to the registered listener with the row's current position and the
 * shared list.
 */
package com.daltatro.ips.blockchain.ui.mydownload.adapter;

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

public class MyDownloadListAdapter extends RecyclerView.Adapter{

    private Context context;
    /**
     * The caller's list itself; getFileList hands back this same object.
     */
    private List<UploadFileEntity> fileList;
    private LayoutInflater inflater;
    // 0: normal list, 1: selection mode with checkboxes
    int selectMode = 0;
    private OnItemClickListener itemClickListener;
    /**
     * Receives the tapped row's adapter position and the backing list, so the listener can change
     * entities in place.
     */
    public interface OnItemClickListener{
        public abstract void onItemClickListener(int position, List<UploadFileEntity> fileList);
    }

    public MyDownloadListAdapter(Context context, List<UploadFileEntity> fileList) {
        this.context = context;
        this.fileList = fileList;
        this.inflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return createItemHolder(viewGroup,i);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        bindItem((ViewHolder)viewHolder,i);
    }

    @NonNull
    public ViewHolder createItemHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = inflater.inflate(R.layout.activity_myupload_item_layout,viewGroup,false);
        return new ViewHolder(view);
    }

    /**
     * Draws the checkbox only in selection mode, choosing the chosen or unchosen image from the
     * entity's select flag.
     */
    public void bindItem(@NonNull final ViewHolder viewHolder, int i) {
        UploadFileEntity entity = fileList.get(viewHolder.getAdapterPosition());
        if(selectMode==0){
            viewHolder.checkBox.setVisibility(View.GONE);
        }else{
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            if(entity.isSelect()){
                viewHolder.checkBox.setImageResource(R.drawable.zyl_chosen);
            }else{
                viewHolder.checkBox.setImageResource(R.drawable.zyl_unchosen);
            }
        }

        // The listener reads the holder's position at tap time, so a row that moved since binding
        // reports its current index. setOnItemClickListener must have been called before any tap.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickListener.onItemClickListener(viewHolder.getAdapterPosition(),fileList);
            }
        });

        // file types: 1 picture, 2 video, 3 web, 4 audio record
        if(fileList.get(i).getFileType()!=null){
            if((fileList.get(i).getFileType()).equals("4")){
                viewHolder.thumbnailIv.setImageResource(R.drawable.zyl_img_defaultaudiorecord);
            }else{
                // Every type other than "4" loads a centre-cropped bitmap from the local
                // yFilePath; a null path makes new File throw NullPointerException.
                Glide.with(context).load(Uri.fromFile(new File(fileList.get(i).getyFilePath()))).asBitmap().centerCrop().
                        into(viewHolder.thumbnailIv);
            }

            // Extension by type: "1" and "3" get .jpg, "2" gets .mp4 and "4" gets .m4a. Any other
            // type leaves the name text as the reused view last had it.
            if(fileList.get(i).getFileType().equals("1")){
                viewHolder.nameTv.setText(fileList.get(i).getFileName()+".jpg");
            }else if(fileList.get(i).getFileType().equals("2")){
                viewHolder.nameTv.setText(fileList.get(i).getFileName()+".mp4");
            }else if(fileList.get(i).getFileType().equals("3")){
                viewHolder.nameTv.setText(fileList.get(i).getFileName()+".jpg");
            }else if(fileList.get(i).getFileType().equals("4")){
                viewHolder.nameTv.setText(fileList.get(i).getFileName()+".m4a");
            }
        }

        // The stored value is shown as it is, with "MB" appended.
        viewHolder.totalTv.setText(fileList.get(i).getTotalExpectedEength() + "MB");
        // "0" and "2" (a download not yet done) show as downloading, from no progress until the
        // activity reports some. Any other non-null state shows as finished with fUpload as the
        // progress.
        if(fileList.get(i).getdFileState()!=null){
            if(fileList.get(i).getdFileState().equals("0") || fileList.get(i).getdFileState().equals("2")){
                viewHolder.stateTv.setText("正在下载");
                viewHolder.progressBar.setProgress(0);
                viewHolder.stateIv.setImageResource(R.drawable.zyl_icon_uploading);
            }else{
                viewHolder.stateTv.setText("下载完毕");
                // Finished rows show fUpload cast to int as the bar's progress.
                viewHolder.progressBar.setProgress((int)fileList.get(i).getfUpload());
                viewHolder.stateIv.setImageResource(R.drawable.zyl_icon_completed);
            }
        }
    }


    @Override
    public int getItemCount() {
        return fileList.size();
    }

    /**
     * Looks up the row's subviews once per inflated view, so binding does not search the layout
     * again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{

        private ImageView checkBox;
        private ImageView thumbnailIv;
        private TextView nameTv;
        private TextView totalTv;
        private TextView speedTv;
        private TextView stateTv;
        private ImageView stateIv;
        public ProgressBar progressBar;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.activity_myupload_layout_item_cb);
            thumbnailIv = itemView.findViewById(R.id.activity_myupload_layout_item_iv);
            stateTv = itemView.findViewById(R.id.activity_myupload_layout_item_state_tv);
            nameTv = itemView.findViewById(R.id.activity_myupload_layout_item_name_tv);
            progressBar = itemView.findViewById(R.id.activity_myupload_layout_item_pb);
            speedTv = itemView.findViewById(R.id.activity_myupload_layout_item_speed_tv);
            totalTv = itemView.findViewById(R.id.activity_myupload_layout_item_total_tv);
            stateIv = itemView.findViewById(R.id.activity_myupload_layout_item_state_iv);

        }
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener){
        this.itemClickListener = itemClickListener;
    }

    /**
     * Redraws every row so the checkboxes appear or disappear at once.
     */
    public void setSelectMode(int mode){
        this.selectMode = mode;
        notifyDataSetChanged();
    }

    /**
     * Never returns null: when no list is held, an empty one is created, stored and returned.
     */
    public List<UploadFileEntity> getFileList() {
        if(fileList==null){
            fileList = new ArrayList<UploadFileEntity>();
        }
        return fileList;
    }
}
