/*
 * Shows a drop-down list of choices under an anchor view and writes a shortened form of the picked
 * choice into a TextView. Each showPopup call builds a new PopupWindow from choose_pop and fills
 * its RecyclerView with entities through SpinnerChooseAdapter. A click reads the clicked view's
 * tag as an index into entities, updates the text and dismisses the popup. Only the constructor
 * arguments persist between calls.
 */
package com.daltatro.ips.blockchain.ui.video;

import android.content.Context;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.daltatro.ips.blockchain.R;
import com.daltatro.ips.blockchain.ui.video.adapter.SpinnerChooseAdapter;
import com.daltatro.ips.blockchain.ui.video.entity.SpinnerChooseEntity;

import java.util.ArrayList;

public class SpinnerUtils {

	private Context context;
	private TextView textView;
	private LinearLayout anchorView;
	private ArrayList<SpinnerChooseEntity> entities;

	public SpinnerUtils(Context context, TextView textView, LinearLayout anchorView, ArrayList<SpinnerChooseEntity> entities) {
		this.context = context;
		this.textView = textView;
		this.anchorView = anchorView;
		this.entities = entities;
	}
	
	public void showPopup() {
		View view = LayoutInflater.from(context).inflate(R.layout.choose_pop, null);
		// Full width, content height; the last argument makes the popup focusable, so it takes
		// input while shown.
		PopupWindow popupWindow = new PopupWindow(view,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setTouchable(true);
		popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.shape_popup_view));
		// 设置好参数之后再show
		popupWindow.showAsDropDown(anchorView);
		// The list is attached after the popup is shown, so it fills in the window that is already
		// on screen.
		popupWindow.setOnDismissListener(new PopupDismissListener());

		RecyclerView rv = view.findViewById(R.id.rv_choose_pop);
		rv.setLayoutManager(new LinearLayoutManager(context));
		rv.setAdapter(new SpinnerChooseAdapter(context, new SpinnerChooseAdapter.MyItemClickListener() {
			@Override
			public void onItemClick(View view) {
				// The item view's tag must hold an Integer index into entities; a missing or
				// non-Integer tag makes this cast throw.
				int index = (int) view.getTag();
				// Keeps the first three characters and drops spaces: "FHD 1080p(高品质)" gives "FHD",
				// "HD 720p(中品质)" gives "HD " and then "HD", and "VGA 640x480(低品质)" gives "VGA"; a
				// name shorter than three characters throws.
				textView.setText(entities.get(index).getName().substring(0, 3).replaceAll(" ", ""));
				popupWindow.dismiss();
			}
		}, entities));
		rv.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
	}
	
	class PopupDismissListener implements PopupWindow.OnDismissListener {

		@Override
		public void onDismiss() {
		}
	}
}
