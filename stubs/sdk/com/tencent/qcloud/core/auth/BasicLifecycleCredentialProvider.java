// Stand-in for Tencent QCloud core (not served): a credential provider whose subclass fetches fresh credentials on demand.
package com.tencent.qcloud.core.auth;

import com.tencent.qcloud.core.common.QCloudClientException;

public abstract class BasicLifecycleCredentialProvider {

    public BasicLifecycleCredentialProvider() {
    }

    /**
     * Supplied by the app: answers the credentials to sign the next request with.
     */
    protected abstract QCloudLifecycleCredentials fetchNewCredentials() throws QCloudClientException;

    /**
     * Asks the subclass for fresh credentials; the stand-in service calls this once before each
     * upload. Anything the subclass throws, or a null answer, becomes a QCloudClientException.
     */
    public QCloudLifecycleCredentials getCredentials() throws QCloudClientException {
        QCloudLifecycleCredentials credentials;
        try {
            credentials = fetchNewCredentials();
        } catch (QCloudClientException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new QCloudClientException("fetching credentials failed: " + e, e);
        }
        if (credentials == null) {
            throw new QCloudClientException("credential provider answered no credentials");
        }
        return credentials;
    }
}
