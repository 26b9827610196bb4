package com.zenranix.jiakao.android.jupiter.userfeature;

import cn.mucang.android.jupiter.model.JupiterAction;

/**
 * 用户全部做题数; the path must match FeatureHandler and FeatureDataProvider.
 */
public class DoneQuestionsFeature extends JupiterAction {

    public DoneQuestionsFeature() {
        // This path is the lookup key, so renaming it here alone breaks the match.
        super("/user/features/questions_done");
    }
}
