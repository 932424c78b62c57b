/*
 * Defines callbacks that report each stage of an ad's life, from loaded, shown, clicked, closed
 * and rewarded to failed, and each one receives an AdInfo record. AdInfo is a mutable holder for
 * the ad type, id, price, rank, placement and request id, and a caller fills it through its
 * setters before passing it on.
 */
package com.ss.lib_ads;

public interface IAdStatisticsCallback {
    /**
     * 加载成功回调方法
     */
    void onAdLoaded(IAdStatisticsCallback.AdInfo adInfo);
    void onAdShown(IAdStatisticsCallback.AdInfo adInfo);
    void onAdClicked(IAdStatisticsCallback.AdInfo adInfo);
    void onAdClosed(IAdStatisticsCallback.AdInfo adInfo);
    void onAdRewarded(IAdStatisticsCallback.AdInfo adInfo);
    void onAdFailed(IAdStatisticsCallback.AdInfo adInfo);

    /**
     * These are the ad formats an AdInfo can be tagged with; adType stays null until setAdType is
     * called.
     */
    enum AdType {
        AD_BANNER,
        AD_NATIVE,
        AD_INTERACTION,
        AD_FULLVIDEO,
        AD_REWARD,
        AD_SPLASH
    }

    class AdInfo {
        private AdType adType;
        /**
         * The String fields start as empty strings rather than null, while price and rank start at
         * zero.
         */
        private String adId = "";
        private double price;
        private int rank;//排名
        private String placementId = "";//代码位
        private String requestId = "";//请求id

        public void setPrice(double price) {
            this.price = price;
        }

        public AdType getAdType() {
            return adType;
        }

        public String getAdId() {
            return adId;
        }

        public double getPrice() {
            return price;
        }

        public int getRank() {
            return rank;
        }

        public String getPlacementId() {
            return placementId;
        }

        public String getRequestId() {
            return requestId;
        }

        public void setAdType(AdType adType) {
            this.adType = adType;
        }

        public void setAdId(String adId) {
            this.adId = adId;
        }

        public void setRank(int rank) {
            this.rank = rank;
        }

        public void setRequestId(String requestId) {
            this.requestId = requestId;
        }

        public void setPlacementId(String placementId) {
            this.placementId = placementId;
        }
    }

}
