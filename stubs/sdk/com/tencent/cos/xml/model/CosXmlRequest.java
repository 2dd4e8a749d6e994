// Stand-in for Tencent COS XML SDK (not served): a request aimed at one object (bucket + key) with its extra headers.
package com.tencent.cos.xml.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class CosXmlRequest {

    private final String bucket;
    private final String cosPath;
    private final Map<String, List<String>> headers = new LinkedHashMap<>();

    protected CosXmlRequest(String bucket, String cosPath) {
        this.bucket = bucket;
        this.cosPath = cosPath;
    }

    public String getBucket() {
        return bucket;
    }

    public String getCosPath() {
        return cosPath;
    }

    /**
     * Sets a header; with isAdd true the value is added to any earlier ones instead of replacing
     * them. The local stand-in keeps headers but does not act on them.
     */
    public void setRequestHeaders(String key, String value, boolean isAdd) {
        if (key == null || value == null) {
            return;
        }
        List<String> list = headers.get(key);
        if (list == null || !isAdd) {
            list = new ArrayList<>();
            headers.put(key, list);
        }
        list.add(value);
    }
}
