// Stand-in for Umeng Share (not served): a video link to share; it just holds values.
package com.umeng.socialize.media;

public class UMVideo extends BaseMediaObject {

    private final String url;

    public UMVideo(String url) {
        this.url = url;
    }
}
