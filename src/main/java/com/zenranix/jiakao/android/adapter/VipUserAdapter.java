/*
 * Shows VIP users in a list with an avatar, a nickname and a line naming the subject and the kind
 * of qualification. Rows reuse a holder kept in the view tag. The list passed in is the one read
 * by getCount, getItem and getView.
 */
package com.zenranix.jiakao.android.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.mucang.android.core.utils.ImageLoaderUtils;
import cn.mucang.android.synchronization.style.KemuStyle;

import com.zenranix.jiakao.android.R;
import com.zenranix.jiakao.android.core.ui.common.CircleImageView;
import com.zenranix.jiakao.android.data.VIPUser;

import java.util.List;

public class VipUserAdapter extends BaseAdapter {


    private List<VIPUser> users;

    public VipUserAdapter(List<VIPUser> users) {
        super();
        this.users = users;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VipUserHolder holder;
        if (convertView == null) {
            holder = new VipUserHolder();
            convertView = View.inflate(parent.getContext(), R.layout.item_vip_list, null);
            // Only newly inflated rows are disabled; recycled rows keep the state they were given
            // here.
            convertView.setEnabled(false);
            holder.headView = (CircleImageView) convertView.findViewById(R.id.user_head);
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.typeView = (TextView) convertView.findViewById(R.id.type);
            convertView.setTag(holder);
        }else{
            holder = (VipUserHolder) convertView.getTag();
        }
        VIPUser user = users.get(position);

        // The image loader fetches the avatar from the user's URL and puts it into the circular
        // image view.
        ImageLoaderUtils.getImageLoader().displayImage(user.getAvatar(),holder.headView);
        holder.nameView.setText(user.getNickname());
        // The user's stored kemu style value is parsed into a KemuStyle, whose subject name goes
        // into the text.
        KemuStyle style = KemuStyle.parseKemuStyle(user.getKemuStyle());
        // A pledge type of 0 picks "赔付" and any other value "奖励", giving for example "已获得" +
        // subject name + "赔付资格".
        String type = "已获得"+style.getKemuName()+(user.getPledgeType()==0?"赔付":"奖励")+"资格";
        holder.typeView.setText(type);
        return convertView;
    }

    private class VipUserHolder {
        CircleImageView headView;
        TextView nameView;
        TextView typeView;
    }

}
