// Stand-in for Tencent COS XML SDK (not served): the answer to a successful request, carrying the URL of the stored object.
package com.tencent.cos.xml.model;

public class CosXmlResult {

    public String accessUrl;
}
