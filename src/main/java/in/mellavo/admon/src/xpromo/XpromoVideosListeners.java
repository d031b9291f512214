package in.mellavo.admon.src.xpromo;

// The PSPN xpromo video SDK calls that XpromoVideos makes; the SDK reports back through XpromoVideos' on* methods.
public interface XpromoVideosListeners {
    void initPspnAd(String appKey, String config, boolean debug);

    void loadPspnAd();

    void showPspnAd();
}
