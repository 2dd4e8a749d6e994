// Stand-in for Tencent COS XML SDK (not served): receives the bytes sent so far and the total.
package com.tencent.cos.xml.listener;

public interface CosXmlProgressListener {

    void onProgress(long complete, long target);
}
