package com.brararia.sige.ad;

/**
 * An ad placement as the ad helpers keep it: its id, whether a fill is available, whether it is
 * shown, and whether showing without a fill requests one.
 */
public abstract class AdInfo {

    private final String m_id;

    private boolean m_available = false;
    private boolean m_shown     = false;
    private boolean m_autoCache = false;

    /**
     * aExtra is for ad networks that need more than the id; FyberHelper's ads need none.
     */
    public AdInfo(String aId, String aExtra) {

        m_id = aId;
    }

    public String id() {
        return m_id;
    }

    /**
     * An ad needs an id.
     */
    public boolean isValid() {
        return m_id != null && !m_id.isEmpty();
    }

    public boolean available() {
        return m_available;
    }

    public void setAvailable(boolean aAvailable) {
        m_available = aAvailable;
    }

    /**
     * Going from shown to not shown calls hidden().
     */
    public void setShown(boolean aShown) {

        boolean wasShown = m_shown;

        m_shown = aShown;

        if (wasShown && !aShown) {
            hidden();
        }
    }

    public boolean autoCache() {
        return m_autoCache;
    }

    public void setAutoCache(boolean aAutoCache) {
        m_autoCache = aAutoCache;
    }

    /**
     * Requests a fill.
     */
    public abstract void cache();

    public abstract void show();

    /**
     * Called when the ad stops being shown.
     */
    public void hidden() {
    }

    /**
     * Called when the ad's reward is earned.
     */
    public void rewarded() {
    }
}
