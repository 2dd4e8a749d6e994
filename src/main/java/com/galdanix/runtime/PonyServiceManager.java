/*
 * Keeps a name-to-Binder registry inside a ContentProvider, so components can publish and look up
 * Binder objects by name through ContentResolver.call. The static registerService and getService
 * helpers call AUTHORITY_URI with the method names "registerService" and "getService", and call()
 * on the provider dispatches on those names, storing or returning the binder under the Bundle key
 * "service". The map belongs to the provider instance. Registering a name again replaces its
 * earlier binder. The query, insert, update, delete and getType overrides are fixed stubs.
 */
package com.galdanix.runtime;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PonyServiceManager extends ContentProvider {

    private static final String TAG = "PonyServiceManager";

    /**
     * ContentResolver.call routes by this authority, so it must name this provider for the static
     * helpers to reach call().
     */
    public static final String AUTHORITY = "content://com.galdanix.main.provider.service.manager";

    private static final Uri AUTHORITY_URI = Uri.parse(AUTHORITY);

    /**
     * ConcurrentHashMap because call() can run on several binder threads at once when invoked from
     * other processes.
     */
    private final Map<String, Binder> serviceMap = new ConcurrentHashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // query, insert, update, delete and getType return constant results (null, 0 or an empty
        // string) and never touch serviceMap.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return "";
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();

        // A null method throws NullPointerException at this switch; unknown names fall through to
        // ContentProvider's own call.
        switch (method) {
            case "registerService": {
                if (arg == null) {
                    throw new IllegalArgumentException("Service name is null");
                }

                if (extras == null) {
                    throw new IllegalArgumentException("Extras is null");
                }

                IBinder binder = extras.getBinder("service");
                if (binder == null) {
                    throw new IllegalArgumentException("Binder missing for service: " + arg);
                }

                // Only objects that arrive as Binder subclasses are stored; a binder that arrives
                // as a proxy from another process fails this check and throws.
                if (!(binder instanceof Binder)) {
                    throw new IllegalArgumentException("Unsupported IBinder implementation");
                }

                // put replaces any binder already stored under the same name.
                serviceMap.put(arg, (Binder) binder);
                result.putBoolean("registered", true);
                break;
            }
            case "getService": {
                if (arg == null) {
                    throw new IllegalArgumentException("Service name is null");
                }

                Binder service = serviceMap.get(arg);
                // For an unknown name the returned Bundle is empty rather than null, which
                // getService reports as an unregistered binder.
                if (service != null) {
                    result.putBinder("service", service);
                }
                break;
            }

            default:
                return super.call(method, arg, extras);
        }

        return result;
    }

    /**
     * [Server] 发起注册
     *
     * @param context     上下文
     * @param serviceName 名称
     * @param binder      需要注册的binder
     */
    public static void registerService(Context context, String serviceName, IBinder binder) {
        final Bundle bundle = new Bundle();
        bundle.putBinder("service", binder);
        // The returned Bundle is ignored; failures surface only as exceptions thrown out of
        // call().
        context.getContentResolver().call(AUTHORITY_URI, "registerService", serviceName, bundle);
    }

    /**
     * [Client] 发起查询
     *
     * @param context     上下文
     * @param serviceName 名称
     */
    public static IBinder getService(Context context, String serviceName) {
        Bundle bundle = context.getContentResolver().call(AUTHORITY_URI, "getService", serviceName, null);
        // Throws when the resolver gives back no Bundle at all, for example when the call is not
        // handled.
        if (bundle == null) {
            throw new RuntimeException("Service not found: " + serviceName);
        }
        IBinder binder = bundle.getBinder("service");
        // An empty Bundle means the name was never registered or its entry has no binder.
        if (binder == null) {
            throw new RuntimeException("Binder is not register : " + serviceName);
        }
        return binder;
    }
}
