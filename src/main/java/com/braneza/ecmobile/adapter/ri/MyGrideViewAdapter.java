/*
 * Supplies grid cells that each show one bitmap from the shared list, with position 0 showing the
 * last bitmap. Only the cell at the final position reacts to a click, and it only sends message
 * code 10001 to the handler. The list is held by reference, so the caller's later changes to it
 * show up when the grid redraws.
 */
package com.braneza.ecmobile.adapter.ri;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.braneza.ecmobile.R;

import java.util.List;

public class MyGrideViewAdapter extends BaseAdapter{

	
	private Context mContext;	
	private List<Bitmap> choiceImgList;
	private Handler handler;
	

	
	
	public MyGrideViewAdapter(List<Bitmap> choiceImgList, Context mContext,
			Handler handler) {
		super();
		this.choiceImgList = choiceImgList;
		this.mContext = mContext;
		this.handler = handler;
	}

	public int getCount() {

		return choiceImgList.size();
	}

	
	public Object getItem(int position) {
		
		return choiceImgList.get(position);
	}

	
	public long getItemId(int position) {
		
		return position;
	}

	
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		if(convertView == null){
			// A view is inflated only when no recycled one is passed in, so the image and listener
			// below are set again on every call.
			convertView = View.inflate(mContext, R.layout.ri_goods_img_list_item, null);
		}
		
		// images are shown in reverse order of the list
		ImageView imgView = (ImageView) convertView.findViewById(R.id.img_goods);
		int size = choiceImgList.size();
		// For example, with three bitmaps, position 0 shows index 2 and position 2 shows index 0.
		imgView.setImageDrawable(new BitmapDrawable(choiceImgList.get(size-position-1)));
		
		// The last position holds list index 0, so only that cell gets the listener; a recycled
		// cell loses the one it had.
		if(position==size-1){
			imgView.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// The message carries only the code and no payload, so the handler must decide
					// what a click on this cell means.
					Message msg = new Message();
					msg.what = 10001;
					handler.sendMessage(msg);
		        }
			});
		}else{
			imgView.setOnClickListener(null);
		}
		
		return convertView;
	}

}
