/*
 * Binds VoiceSimulate items to grid cells, reusing the light grid cell layout and its view holder.
 * Items with voice > -1 show an icon and text. All other items become blank placeholder cells.
 * Background and visibility are reset on each bind, so a recycled cell loses any placeholder look.
 */
package com.zenranix.jiakao.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenranix.jiakao.android.R;
import com.zenranix.jiakao.android.VoiceFragment;

public class VoiceGridAdapter extends cn.mucang.android.wuhan.adapter.BaseListAdapter<VoiceFragment.VoiceSimulate> {
    private VoiceGridHolder holder;

    public VoiceGridAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.light_grid_item, null);
            holder = new VoiceGridHolder();
            holder.icon = (ImageView) view.findViewById(R.id.iv_light);
            holder.text = (TextView) view.findViewById(R.id.tv_light);
            view.setTag(holder);
        } else {
            holder = (VoiceGridHolder) view.getTag();
        }
        // Placeholder cells replace the background with a flat color and hide both children, so
        // these resets must run before the branch or a recycled placeholder would stay blank.
        view.setBackgroundResource(R.drawable.bg_subject_item);
        holder.text.setVisibility(View.VISIBLE);
        holder.icon.setVisibility(View.VISIBLE);
        VoiceFragment.VoiceSimulate data = getItem(i);
        if (data.voice > -1) {
            // A status of 1 shows the shared voice icon and any other status shows the item's own
            // drawable resource.
            if (data.status == 1) {
                holder.icon.setImageResource(R.drawable.jiakao_voice_new);
            } else {
                holder.icon.setImageResource(data.drawable);
            }
            holder.text.setText(data.text);
        } else {
            // placeholder cell without a voice
            view.setBackgroundColor(Color.parseColor("#F8F8F8"));
            // INVISIBLE rather than GONE keeps the children's space, so a placeholder cell keeps
            // the same size as the others.
            holder.icon.setVisibility(View.INVISIBLE);
            holder.text.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    static final class VoiceGridHolder {
        ImageView icon;
        TextView text;
    }
}
