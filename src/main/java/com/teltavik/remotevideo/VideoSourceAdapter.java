/*
 * Binds a list of VideoSourceModel to rows of a list view, showing each camera's location text.
 * getView inflates the row layout given at construction only when no recycled view is available,
 * and caches the text view in a ViewHolder kept as the row's tag. Each text view is tagged with
 * its row position. onClick hands the clicked view to the Callback supplied by the owner.
 */
package com.teltavik.remotevideo;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.teltavik.common.FakeR;

import java.util.List;

public class VideoSourceAdapter extends ArrayAdapter<VideoSourceModel> implements View.OnClickListener {

    private int resourceId;
    private Callback mCallback;
    private Context mContext;
    private FakeR fakeR;


    public VideoSourceAdapter(Context context, int textViewResourceId,
                              List<VideoSourceModel> objects, Callback mCallback) {
        super(context, textViewResourceId, objects);
        this.mContext=context;
        // FakeR resolves resource ids by name at run time, so getView looks up "tv_video_location"
        // through it instead of a compiled R constant.
        fakeR = new FakeR(mContext);
        resourceId = textViewResourceId;
        this.mCallback=mCallback;
    }

    public interface Callback {
        void click(View v);
    }

    class ViewHolder {
        TextView videoLocation;
    }


    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VideoSourceModel videoSourceModel = getItem(position); // 获取当前项的VideoSourceModel实例
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.videoLocation = convertView.findViewById(fakeR.getId("id","tv_video_location"));
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.videoLocation.setText(videoSourceModel.getLocation());
        // The position is stored on the view so a click receiver can recover which row was
        // touched; recycled rows get their tag overwritten on each bind.
        viewHolder.videoLocation.setTag(position);
        return convertView;
    }


    @Override
    public void onClick(View v) {
        mCallback.click(v);
    }
}
