/*
 * Uploads local files or byte arrays to a fixed COS bucket and region, under object keys built
 * from caller-supplied ids, dates or random names. Each upload first asks API for temporary
 * credentials through loadTencentQCloudTokenInfo. Only when that callback succeeds does it wrap
 * the token in AppCredentialProvider, build a CosXmlService for that one call and start the
 * transfer. Outcomes reach the caller's CosUploadListener, which may be null. A failed token fetch
 * becomes onFail with a RuntimeException, and each transfer reports success with its access URL or
 * a failure. The public path helpers differ only in key prefix and in whether file names are
 * replaced by random ones.
 */
package com.galdanix.runtime.cos;

import android.content.Context;

import com.galdanix.runtime.api.API;
import com.galdanix.runtime.api.ResponseCallback;
import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.CosXmlServiceConfig;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.model.object.PutObjectRequest;
import com.tencent.cos.xml.transfer.COSXMLUploadTask;
import com.tencent.cos.xml.transfer.TransferConfig;
import com.tencent.cos.xml.transfer.TransferManager;
import com.tencent.cos.xml.transfer.TransferState;
import com.tencent.cos.xml.transfer.TransferStateListener;
import com.tencent.qcloud.core.auth.BasicLifecycleCredentialProvider;
import com.tencent.qcloud.core.auth.QCloudLifecycleCredentials;
import com.tencent.qcloud.core.auth.SessionQCloudCredentials;
import com.tencent.qcloud.core.common.QCloudClientException;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class COSUploadUtils {

    /**
     * Every service built here uses this region and every transfer targets the bucket below, so
     * changing either moves all uploads.
     */
    private static final String region = "ap-guangzhou";
    private static final String bucket = "galdanix-YOUR_APP_ID";

    /**
     * The key is states/user/<username>/<gameId>/ plus each file's own name, so re-uploading a
     * file with the same name targets the same key.
     */
    public static void uploadUserStatusFile(Context context, String username, String gameId, CosUploadListener listener, File... files) {
        uploadFile(context, listener, "states/user/" + username + "/" + gameId + "/", false, files);
    }

    /**
     * Adds statusId as a final folder: user u1, game g1 and status 7 give
     * states/share/user/u1/g1/7/ plus the file name.
     */
    public static void uploadShareStateFile(Context context, String username, String gameId, long statusId, CosUploadListener listener, File... files) {
        uploadFile(context, listener, "states/share/user/" + username + "/" + gameId + "/" + statusId + "/", false, files);
    }

    /**
     * netplayNo appears twice, as the folder and as the file stem; 42 gives
     * temp/netplay/42/42.tar.zst.
     */
    public static void uploadNetStateBytes(Context context, String netplayNo, byte[] data, CosUploadListener listener) {
        uploadBytes(context, listener, "temp/netplay/" + netplayNo + "/" + netplayNo + ".tar.zst", data);
    }

    /**
     * The date folder is formatted as yyyyMMdd from the device clock, so uploads on different days
     * with the same uuid land in different folders. Original file names are kept.
     */
    public static void uploadGameFile(Context context, String uuid, CosUploadListener listener, File... files) {
        Date now = Calendar.getInstance().getTime();
        uploadFile(context, listener, "upload/" + new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(now) + "/" + uuid + "/", false, files);
    }

    /**
     * Uses the same folder as uploadGameFile, but each file gets a random name with its original
     * extension, so two images with the same name do not collide.
     */
    public static void uploadGameImgFile(Context context, String uuid, CosUploadListener listener, File... files) {
        Date now = Calendar.getInstance().getTime();
        uploadFile(context, listener, "upload/" + new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(now) + "/" + uuid + "/", true, files);
    }

    /**
     * The key holds no caller id, so all files uploaded on one day share a folder; randomized
     * names keep them apart.
     */
    public static void uploadReportFile(Context context, CosUploadListener listener, File... files) {
        Date now = Calendar.getInstance().getTime();
        uploadFile(context, listener, "gamecenter/report/" + new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(now) + "/", true, files);
    }

    /**
     * Uses a single PutObjectRequest instead of TransferManager, so the listener gets no
     * onProgress calls. The key is user/profile/ plus the file's own name, and the Content-Type is
     * set to image/webp whatever the file holds.
     */
    public static void uploadUserProfile(Context context, CosUploadListener listener, File file) {
        API.getInstance().loadTencentQCloudTokenInfo(new ResponseCallback<AppCredentialProvider.TencentQCloudTokenInfo>() {

            @Override
            public void onSuccess(AppCredentialProvider.TencentQCloudTokenInfo data) {
                AppCredentialProvider appCredentialProvider = new AppCredentialProvider(data);

                CosXmlServiceConfig serviceConfig = new CosXmlServiceConfig.Builder()
                        .setRegion(region)
                        .builder();
                CosXmlService cosXmlService = new CosXmlService(context, serviceConfig, appCredentialProvider);

                try {
                    String cosPath = "user/profile/" + file.getName();
                    PutObjectRequest request = new PutObjectRequest(bucket,
                            cosPath, file.getAbsolutePath());
                    request.setRequestHeaders("Content-Type",
                            "image/webp", false);
                    // 异步上传
                    cosXmlService.putObjectAsync(request, new CosXmlResultListener() {
                        @Override
                        public void onSuccess(CosXmlRequest request, CosXmlResult result) {
                            String url = cosXmlService.getAccessUrl(request);

                            if (listener != null) {
                                listener.onSuccess(url, file.getAbsolutePath());
                            }
                        }

                        @Override
                        public void onFail(CosXmlRequest cosRequest, CosXmlClientException clientException, CosXmlServiceException serviceException) {
                            if (listener != null) {
                                // Passes the client exception when present, otherwise the service
                                // exception.
                                listener.onFail(clientException != null ? clientException : serviceException);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    CosUploadListener listener1 = listener;
                    if (listener1 != null) {
                        listener1.onFail(e);
                    }
                }
            }

            @Override
            public void onError(String message) {
                if (listener != null) {
                    listener.onFail(new RuntimeException(message));
                }
            }
        });
    }

    /**
     * This overload is picked by argument order. (context, username, listener, files) maps to
     * user/<username>/ with the original names, and the five-argument form below does the work.
     */
    public static void uploadFile(Context context, String username, CosUploadListener listener, File... files) {
        uploadFile(context, listener, "user/" + username + "/", false, files);
    }

    public static void uploadErrorReportFile(Context context, String uuid, CosUploadListener listener, File... files) {
        uploadFile(context, listener, "report/" + uuid + "/", false, files);
    }

    /**
     * Returns the extension with its dot, taken from the last dot. photo.tar.gz gives .gz, README
     * gives an empty string, and a null file gives null. A name such as .hidden yields the whole
     * name.
     */
    public static String lastName(File object) {
        if (object == null) {
            return null;
        }
        String name = object.getName();
        return (name.lastIndexOf(".") == -1)?"":name.substring(name.lastIndexOf("."));
    }

    public static void uploadBytes(Context context, CosUploadListener listener, String cosPath, byte[] data) {
        API.getInstance().loadTencentQCloudTokenInfo(new ResponseCallback<AppCredentialProvider.TencentQCloudTokenInfo>() {

            @Override
            public void onSuccess(AppCredentialProvider.TencentQCloudTokenInfo info) {
                AppCredentialProvider appCredentialProvider = new AppCredentialProvider(info);

                CosXmlServiceConfig serviceConfig = new CosXmlServiceConfig.Builder()
                        .setRegion(region)
                        .builder();
                CosXmlService cosXmlService = new CosXmlService(context, serviceConfig, appCredentialProvider);

                TransferConfig transferConfig = new TransferConfig.Builder().build();

                TransferManager transferManager = new TransferManager(cosXmlService, transferConfig);
                // Uploads from memory; the key is used exactly as given, with no random renaming.
                COSXMLUploadTask task = transferManager.upload(bucket, cosPath, data);
                task.setCosXmlProgressListener(new CosXmlProgressListener() {
                    @Override
                    public void onProgress(long progress, long max) {
                        if (null != listener) {
                            listener.onProgress(progress, max);
                        }
                    }
                });

                task.setCosXmlResultListener(new CosXmlResultListener() {
                    @Override
                    public void onSuccess(CosXmlRequest request, CosXmlResult result) {
                        // The cast relies on TransferManager tasks reporting a
                        // COSXMLUploadTaskResult, whose accessUrl is passed on.
                        COSXMLUploadTask.COSXMLUploadTaskResult uploadResult = (COSXMLUploadTask.COSXMLUploadTaskResult) result;
                        if (null != listener) {
                            // No local file backs a byte upload, so localFile is null.
                            listener.onSuccess(uploadResult.accessUrl, null);
                        }
                    }

                    @Override
                    public void onFail(CosXmlRequest cosRequest, CosXmlClientException clientException, CosXmlServiceException serviceException) {
                        // Logs the exception the SDK supplied before notifying the listener.
                        if (clientException != null) {
                            clientException.printStackTrace();
                        } else {
                            serviceException.printStackTrace();
                        }
                        if (null != listener) {
                            listener.onFail(clientException != null ? clientException : serviceException);
                        }
                    }
                });

                // State changes are ignored; the progress and result listeners carry everything
                // the caller sees.
                task.setTransferStateListener(new TransferStateListener() {
                    @Override
                    public void onStateChanged(TransferState state) {

                    }
                });
            }

            @Override
            public void onError(String message) {
                if (listener != null) {
                    listener.onFail(new RuntimeException(message));
                }
            }
        });
    }

    /**
     * Fetches one token, then builds one service and one TransferManager shared by every file in
     * the array. Each file gets its own task and its own listener calls. A caller uploading three
     * files therefore sees three onSuccess or onFail calls, and progress and max are per file, not
     * totals. An empty array still fetches a token but never calls the listener.
     */
    public static void uploadFile(Context context, final CosUploadListener listener, String path, boolean random, File... files) {
        API.getInstance().loadTencentQCloudTokenInfo(new ResponseCallback<AppCredentialProvider.TencentQCloudTokenInfo>() {

            @Override
            public void onSuccess(AppCredentialProvider.TencentQCloudTokenInfo data) {
                AppCredentialProvider appCredentialProvider = new AppCredentialProvider(data);

                CosXmlServiceConfig serviceConfig = new CosXmlServiceConfig.Builder()
                        .setRegion(region)
                        .builder();
                CosXmlService cosXmlService = new CosXmlService(context, serviceConfig, appCredentialProvider);

                TransferConfig transferConfig = new TransferConfig.Builder().build();

                TransferManager transferManager = new TransferManager(cosXmlService, transferConfig);

                for (File file : files) {
                    // With random set, the name becomes 32 hex characters from a UUID with its
                    // dashes removed, plus the original extension; cover.png becomes <32 hex>.png.
                    // The null check keeps the text "null" out of the key.
                    String cosPath = path + file.getName();
                    if (random) {
                        String lastName = lastName(file);
                        cosPath = path + UUID.randomUUID().toString().replace("-", "") + (lastName == null?"":lastName);
                    }
                    // This local path shadows the method's path parameter from here on. cosPath
                    // was built above, before the shadowing, so moving this line earlier would
                    // build the key from the local file path.
                    String path = file.getAbsolutePath();
                    COSXMLUploadTask task = transferManager.upload(bucket, cosPath, path, null);
                    task.setCosXmlProgressListener(new CosXmlProgressListener() {
                        @Override
                        public void onProgress(long progress, long max) {
                            if (null != listener) {
                                listener.onProgress(progress, max);
                            }
                        }
                    });

                    task.setCosXmlResultListener(new CosXmlResultListener() {
                        @Override
                        public void onSuccess(CosXmlRequest request, CosXmlResult result) {
                            COSXMLUploadTask.COSXMLUploadTaskResult uploadResult = (COSXMLUploadTask.COSXMLUploadTaskResult) result;
                            if (null != listener) {
                                // localFile is this file's absolute path, which lets a caller
                                // match each result to its file.
                                listener.onSuccess(uploadResult.accessUrl, path);
                            }
                        }

                        @Override
                        public void onFail(CosXmlRequest cosRequest, CosXmlClientException clientException, CosXmlServiceException serviceException) {
                            if (clientException != null) {
                                clientException.printStackTrace();
                            } else {
                                serviceException.printStackTrace();
                            }
                            if (null != listener) {
                                listener.onFail(clientException != null ? clientException : serviceException);
                            }
                        }
                    });

                    task.setTransferStateListener(new TransferStateListener() {
                        @Override
                        public void onStateChanged(TransferState state) {

                        }
                    });
                }
            }

            @Override
            public void onError(String message) {
                if (listener != null) {
                    listener.onFail(new RuntimeException(message));
                }
            }
        });
    }

    /**
     * Supplies SDK credentials from one fetched token. fetchNewCredentials rebuilds the same
     * session credentials from it on every call, and each upload call makes a new provider.
     */
    public static class AppCredentialProvider extends BasicLifecycleCredentialProvider {

        TencentQCloudTokenInfo tencentQCloudTokenInfo;

        public AppCredentialProvider(TencentQCloudTokenInfo tencentQCloudTokenInfo) {
            this.tencentQCloudTokenInfo = tencentQCloudTokenInfo;
        }

        @Override
        protected QCloudLifecycleCredentials fetchNewCredentials() throws QCloudClientException {
            return new SessionQCloudCredentials(
                    tencentQCloudTokenInfo.Credentials.TmpSecretId,
                    tencentQCloudTokenInfo.Credentials.TmpSecretKey,
                    tencentQCloudTokenInfo.Credentials.Token,
                    tencentQCloudTokenInfo.StartTime,
                    tencentQCloudTokenInfo.ExpiredTime
            );
        }

        /**
         * Gson fills these fields by name, so the capitalized names must match the keys in the
         * token response.
         */
        public static class TencentQCloudTokenInfo {
            public long StartTime;
            public long ExpiredTime;
            public Credentials Credentials;

            public static class Credentials {
                public String Token;
                public String TmpSecretId;
                public String TmpSecretKey;
            }
        }
    }
}
