/*
 * Binds TrafficLight items to grid cells that show an icon and the item's text. The cell's view
 * holder is cached in the view tag.
 */
package com.zenranix.jiakao.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenranix.jiakao.android.R;
import com.zenranix.jiakao.android.data.TrafficLight;

public class LightGridAdapter extends cn.mucang.android.wuhan.adapter.BaseListAdapter<TrafficLight> {
    /**
     * Reassigned on every getView call, so it only refers to the cell being bound at that moment.
     */
    private LightGridHolder holder;

    public LightGridAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.light_grid_item, null);
            holder = new LightGridHolder();
            holder.icon = (ImageView) view.findViewById(R.id.iv_light);
            holder.text = (TextView) view.findViewById(R.id.tv_light);
            view.setTag(holder);
        } else {
            holder = (LightGridHolder) view.getTag();
        }
        TrafficLight data = getItem(i);
        // A status of 1 shows the voice icon and any other value shows the light icon; setting it
        // on every bind keeps a recycled cell from keeping the old icon.
        if (data.status == 1) {
            holder.icon.setImageResource(R.drawable.jiakao_voice_new);
        } else {
            holder.icon.setImageResource(R.drawable.jiakao_light_new);
        }
        holder.text.setText(data.getText());
        return view;
    }

    static final class LightGridHolder {
        ImageView icon;
        TextView text;
    }
}
