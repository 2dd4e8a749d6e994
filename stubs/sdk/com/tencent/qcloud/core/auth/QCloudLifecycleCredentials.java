// Stand-in for Tencent QCloud core (not served): credentials that are valid for a limited time.
package com.tencent.qcloud.core.auth;

public interface QCloudLifecycleCredentials {
}
