// Stand-in for XBanner's BaseBannerInfo (com.stx.xhb.androidx, not served): the model interface of one banner page.
package com.stx.xhb.androidx.entity;

/**
 * One banner page: what to load as its image and an optional caption.
 */
public interface BaseBannerInfo {
    /**
     * What the page image is loaded from (a URL string, a resource id, ...).
     */
    Object getXBannerUrl();

    /**
     * The caption of the page, or null for none.
     */
    String getXBannerTitle();
}
