// Stand-in for Tencent GDT ad SDK config (not served): how app downloads started from an ad are confirmed.
package com.qq.e.ads.cfg;

public enum DownAPPConfirmPolicy {
    NOConfirm
}
