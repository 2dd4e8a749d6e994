// Stand-in for Umeng Share (not served): a music link to share, with the page it opens; it just holds values.
package com.umeng.socialize.media;

public class UMusic extends BaseMediaObject {

    private final String url;
    private String targetUrl;

    public UMusic(String url) {
        this.url = url;
    }

    public void setmTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }
}
