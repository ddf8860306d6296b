/*
 * Binds a list of StreamingAudio items to rows inflated from audio_list_row and shows each item's
 * title. Each new row keeps a holder with its title view in the row's tag, so a recycled row skips
 * the view lookup. The row is then handed to ArrayAdapter's own getView to finish binding.
 */
package com.priravia.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.priravia.R;
import com.priravia.object.StreamingAudio;

import java.util.ArrayList;

public class AudioListArrayAdapter extends ArrayAdapter<StreamingAudio> {

	private ArrayList<StreamingAudio> data;
	private Context context;
	private LayoutInflater inflater;
	
	private int layoutId;
	
	private AudioListViewHolder holder;
	
	public AudioListArrayAdapter(Context context, int resource, int textViewResourceId, ArrayList<StreamingAudio> data){
		super(context, resource, textViewResourceId, data);
		
		this.layoutId = resource;
		this.data = data;
		this.context = context;
		
		inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
	}

	
	@Override
	public View getView(int position, View v, ViewGroup parent){
		AudioListViewHolder holder;
		
		if(v==null){
			v = inflater.inflate(R.layout.audio_list_row, null);
			
			holder = new AudioListViewHolder();
			holder.audioTitle = (TextView)v.findViewById(R.id.audioTitle);
		
			v.setTag(holder);
			
		}else{
			holder = (AudioListViewHolder)v.getTag();
		}
		
		StreamingAudio curAudio = data.get(position);
		
		holder.audioTitle.setText(curAudio.title);
		
		// Passing v as the convertView makes ArrayAdapter reuse this row instead of inflating one.
		// It then writes the item's toString() into the view named by textViewResourceId.
		return super.getView(position, v, parent);
	}
	
	
	private class AudioListViewHolder{
		public TextView audioTitle;
	}
}
