package in.mellavo.admon.src.audio.model;

// Resource ids of the EvtaVio audio banner: its layout, and the skip text, timer text and banner container in it.
public class EvtaVioUiConfig {
    private int evtaVioBannerUi;
    private int adSkip;
    private int adTimerRectangle;
    private int adRectangle;

    public int getEvtaVioBannerUi() {
        return evtaVioBannerUi;
    }

    public void setEvtaVioBannerUi(int evtaVioBannerUi) {
        this.evtaVioBannerUi = evtaVioBannerUi;
    }

    public int getAdSkip() {
        return adSkip;
    }

    public void setAdSkip(int adSkip) {
        this.adSkip = adSkip;
    }

    public int getAdTimerRectangle() {
        return adTimerRectangle;
    }

    public void setAdTimerRectangle(int adTimerRectangle) {
        this.adTimerRectangle = adTimerRectangle;
    }

    public int getAdRectangle() {
        return adRectangle;
    }

    public void setAdRectangle(int adRectangle) {
        this.adRectangle = adRectangle;
    }
}
