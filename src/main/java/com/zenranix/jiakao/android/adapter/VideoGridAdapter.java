/*
 * Lists downloadable videos in a grid by title, with an icon chosen by position from one of two
 * static arrays in VideoListFragment. The array depends on the video type given to the
 * constructor. update swaps in a new list and tells the attached view to redraw.
 */
package com.zenranix.jiakao.android.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.mucang.android.core.config.AppRuntime;

import com.zenranix.jiakao.android.R;
import com.zenranix.jiakao.android.VideoListFragment;
import com.zenranix.jiakao.android.data.VideoDownload;
import com.zenranix.jiakao.android.utils.SubjectUtils;

import java.util.List;

public class VideoGridAdapter extends BaseAdapter {
    public VideoGridAdapter(SubjectUtils.VideoType videoType, List<VideoDownload> dataList) {
        this.videoType = videoType;
        this.dataList = dataList;
    }

    private List<VideoDownload> dataList;
    private SubjectUtils.VideoType videoType;

    /**
     * Replaces the reference without copying, then notifyDataSetChanged makes the grid call
     * getCount and getView again.
     */
    public void update(List<VideoDownload> dataList) {
        this.dataList = dataList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call from the AppRuntime application context, and the
        // passed view is not reused.
        View rootView = View.inflate(AppRuntime.getContext(), R.layout.item_list_subject_video, null);
        TextView videoTitle = (TextView) rootView.findViewById(R.id.item_list_subject_video_title);
        ImageView videoLogo = (ImageView) rootView.findViewById(R.id.item_list_subject_video_image);

        // Logo arrays are indexed by position, so the list must not be longer than the matching
        // array; any other video type leaves the layout's default image.
        if (videoType.equals(SubjectUtils.VideoType.SUBJECT_TOW_VIDEO)) {
            videoLogo.setImageResource(VideoListFragment.videoLogoKeer[i]);
        } else if (videoType.equals(SubjectUtils.VideoType.SUBJECT_THREE_VIDEO)) {
            videoLogo.setImageResource(VideoListFragment.videoLogoKesan[i]);
        }
        videoTitle.setText(dataList.get(i).getTitle());
        return rootView;
    }
}
