package com.zenranix.jiakao.android.jupiter.userfeature;

import cn.mucang.android.jupiter.model.JupiterAction;

/**
 * 是不是真实用户; the path must match FeatureHandler and FeatureDataProvider.
 */
public class RealJiakaoUserFeature extends JupiterAction {

    public RealJiakaoUserFeature() {
        // This path is the lookup key, so renaming it here alone breaks the match.
        super("/user/features/is_real_jiakao_user");
    }
}
