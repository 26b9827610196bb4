// Stand-in for the core SDK's CallPhoneManager: opens the dialer with the number.
package cn.mucang.android.core.callphone;

import android.content.Intent;
import android.net.Uri;

import cn.mucang.android.core.config.AppRuntime;
import cn.mucang.android.core.utils.MiscUtils;

public class CallPhoneManager {

    private static final CallPhoneManager INSTANCE = new CallPhoneManager();

    public static CallPhoneManager getInstance() {
        return INSTANCE;
    }

    public void callPhone(PhoneCallRequest request) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + request.phone));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            AppRuntime.getContext().startActivity(intent);
        } catch (Exception e) {
            MiscUtils.showToast("无法拨打电话：" + request.phone);
        }
    }
}
