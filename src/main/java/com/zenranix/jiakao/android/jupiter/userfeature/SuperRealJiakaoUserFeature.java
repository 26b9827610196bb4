package com.zenranix.jiakao.android.jupiter.userfeature;

import cn.mucang.android.jupiter.model.JupiterAction;

/**
 * 是不是超级用户; the path must match FeatureHandler and FeatureDataProvider.
 */
public class SuperRealJiakaoUserFeature extends JupiterAction {

    public SuperRealJiakaoUserFeature() {
        // This path is the lookup key, so renaming it here alone breaks the match.
        super("/user/features/is_super_real_jiakao_user");
    }
}
