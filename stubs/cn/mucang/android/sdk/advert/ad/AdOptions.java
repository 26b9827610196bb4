// Stand-in for the ad SDK's ad request options.
package cn.mucang.android.sdk.advert.ad;

public class AdOptions {

    private final int adId;

    private AdOptions(int adId) {
        this.adId = adId;
    }

    public int getAdId() {
        return adId;
    }

    public static class Builder {

        private final int adId;

        public Builder(int adId) {
            this.adId = adId;
        }

        /**
         * These setters ignore their values in this stub; build() keeps only the ad id.
         */
        public Builder setStartUpBottomImageResId(int resId) {
            return this;
        }

        public Builder setMaxDataLoadingTimeMs(int ms) {
            return this;
        }

        public Builder setAdItemScrollDurationMs(int ms) {
            return this;
        }

        public Builder setAspectRatio(float ratio) {
            return this;
        }

        public Builder setAdDotGone() {
            return this;
        }

        public AdOptions build() {
            return new AdOptions(adId);
        }
    }
}
