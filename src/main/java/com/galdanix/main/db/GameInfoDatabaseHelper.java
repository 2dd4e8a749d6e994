/*
 * Routes game-list and game-state database work through ContentResolver.call to this provider, so
 * every read and write runs against GameInfoDatabase in the provider's own process. Each static
 * helper packs its input into the call's string argument, either as plain text or as Gson JSON,
 * and sends it to AUTHORITY_URI. call decodes that string, runs the matching DAO method and
 * returns results as JSON strings or ints in a Bundle. The client helpers turn null bundles,
 * missing keys and exceptions into null or 0. The standard query, insert, update and delete entry
 * points do no work.
 */
package com.galdanix.main.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galdanix.main.entitys.GameInfo;
import com.galdanix.main.entitys.StateEntity;
import com.galdanix.runtime.utils.PLogger;

import java.util.List;
import java.util.Map;

public class GameInfoDatabaseHelper extends ContentProvider {

  /**
   * Holds a full content URI string, scheme included, which AUTHORITY_URI parses once.
   */
  public static final String AUTHORITY = "content://com.galdanix.main.provider.game.info.database.helper";
  private static final String TAG = "GameInfoDatabaseHelper";
  private static final Uri AUTHORITY_URI = Uri.parse(AUTHORITY);
  /**
   * Method names shared by the client helpers and call; a request is handled only when both sides
   * use the same string.
   */
  private static final String METHOD_STATISTICS_GAME_INFO = "statisticsGameInfo";
  private static final String METHOD_GET_STATE_COUNT = "getStateCount";
  private static final String METHOD_GET_WEB_STATE_COUNT = "getWebStateCount";
  private static final String METHOD_GET_STATE_BY_WEB_ID = "getStateByWebId";
  private static final String METHOD_DELETE_GAME_STATE_LIST_ITEM = "deleteGameStateListItem";
  private static final String METHOD_GET_STATE_ALL_BY_GAME_ID = "getStateAllByGameId";
  private static final String METHOD_ADD_OR_UPDATE_GAME_STATE_INFO = "addOrUpdateGameStateInfo";

  /**
   * The provider returns null for this method, so the caller gets no result to check.
   */
  public static void statisticsGameInfo(Context context, String gameId) {
    context.getContentResolver().call(AUTHORITY_URI, METHOD_STATISTICS_GAME_INFO, gameId, null);
  }

  /**
   * The provider updates the row when the entity's id is greater than zero and inserts a new row
   * otherwise.
   */
  public static void addOrUpdateGameStateInfo(Context context, StateEntity stateEntity) {
    Gson gson = new Gson();
    String json = gson.toJson(stateEntity);
    context.getContentResolver().call(AUTHORITY_URI, METHOD_ADD_OR_UPDATE_GAME_STATE_INFO, json, null);
  }

  /**
   * Returns null when the provider fails and also when gameId is empty, because the provider then
   * sends an empty bundle without a stateList key; an empty DAO list still arrives as "[]" and
   * parses to an empty list.
   */
  public static List<StateEntity> getStateAllByGameId(Context context, String gameId) {
    try {
      Bundle bundle = context.getContentResolver().call(AUTHORITY_URI,
          METHOD_GET_STATE_ALL_BY_GAME_ID, gameId, null);
      if (bundle == null) {
        PLogger.error(TAG, "getStateAllByGameId bundle is null");
        return null;
      }
      String stateListJson = bundle.getString("stateList");
      if (TextUtils.isEmpty(stateListJson)) {
        PLogger.error(TAG, "getStateAllByGameId stateListJson is empty");
        return null;
      }
      return new Gson().fromJson(stateListJson,
          new TypeToken<List<StateEntity>>() {}.getType());
    } catch (Exception e) {
      PLogger.error(TAG, "getStateAllByGameId error:" + e.getMessage());
      return null;
    }
  }

  /**
   * Errors in the provider are only logged there, so the caller cannot tell whether anything was
   * removed.
   */
  public static void deleteGameStateListItem(Context context, StateEntity stateEntity) {
    Gson gson = new Gson();
    String json = gson.toJson(stateEntity);
    context.getContentResolver().call(AUTHORITY_URI, METHOD_DELETE_GAME_STATE_LIST_ITEM, json, null);
  }

  /**
   * A return of 0 stands both for no web states and for any failure, because a null bundle, a
   * missing key and an exception all map to it.
   */
  public static int getWebStateCount(Context context) {
    try {
      Bundle bundle = context.getContentResolver().call(AUTHORITY_URI, METHOD_GET_WEB_STATE_COUNT, null, null);
      if (bundle == null) {
        PLogger.error(TAG, "getWebStateCount bundle is null");
        return 0;
      }
      return bundle.getInt("webStateCount", 0);
    } catch (Exception e) {
      PLogger.error(TAG, "getWebStateCount error:" + e.getMessage());
      return 0;
    }
  }

  /**
   * A missing state and an empty webId both come back as an empty bundle, so they return null
   * without the error log that a null bundle or bad JSON produces.
   */
  public static StateEntity getStateByWebId(Context context, String webId) {
    try {
      Bundle bundle = context.getContentResolver().call(AUTHORITY_URI, METHOD_GET_STATE_BY_WEB_ID, webId, null);
      if (bundle == null) {
        PLogger.error(TAG, "getStateByWebId bundle is null");
        return null;
      }
      String stateEntityJson = bundle.getString("stateEntity");
      if (TextUtils.isEmpty(stateEntityJson)) {
        return null;
      }
      return new Gson().fromJson(stateEntityJson, StateEntity.class);
    } catch (Exception e) {
      PLogger.error(TAG, "getStateByWebId error:" + e.getMessage());
      return null;
    }
  }

  /**
   * gameId and createTime travel as one JSON object, e.g. {"gameId":"g1","date":1700000000000};
   * Map.of throws NullPointerException on a null gameId, which the catch turns into 0.
   */
  public static int getStateCount(Context context, String gameId, long createTime) {
    try {
      Map<String, Object> param = Map.of("gameId", gameId, "date", createTime);
      String json = new Gson().toJson(param);
      Bundle bundle = context.getContentResolver().call(AUTHORITY_URI, METHOD_GET_STATE_COUNT, json, null);
      if (bundle == null) {
        PLogger.error(TAG, "getStateCount bundle is null");
        return 0;
      }
      return bundle.getInt("stateCount", 0);
    } catch (Exception e) {
      PLogger.error(TAG, "getStateCount error:" + e.getMessage());
      return 0;
    }
  }

  /**
   * Arrow cases do not fall through; the three write methods leave the switch after their work,
   * match neither later check and return null.
   */
  @Nullable
  @Override
  public Bundle call(@NonNull String method, @Nullable String arg, @Nullable Bundle extras) {
    // getContext is null before the provider is attached, and requests made then are dropped.
    Context context = getContext();
    if (context == null) {
      PLogger.error(TAG, "call: context is null");
      return null;
    }
    switch (method) {
      case METHOD_STATISTICS_GAME_INFO -> {
        if (TextUtils.isEmpty(arg)) {
          return null;
        }
        // The game's start time is set to now and written back, then a broadcast with action
        // LocalGamePositionChange is sent; an unknown id does nothing.
        GameInfo gameInfo = GameInfoDatabase.getInstance(context).getGameListDao().getById(arg);
        if (gameInfo == null) {
          return null;
        }
        gameInfo.setStartTime(System.currentTimeMillis());
        GameInfoDatabase.getInstance(context).getGameListDao().updateGameInfo(gameInfo);
        context.sendBroadcast(new Intent("LocalGamePositionChange"));
      }
      case METHOD_ADD_OR_UPDATE_GAME_STATE_INFO -> {
        if (TextUtils.isEmpty(arg)) {
          return null;
        }
        try {
          Gson gson = new Gson();
          StateEntity stateEntity = gson.fromJson(arg, StateEntity.class);
          if (stateEntity == null) {
            PLogger.error(TAG, "addOrUpdateGameStateInfo stateEntity is null");
            return null;
          }
          // Ids of 0 or below take the insert path.
          if (stateEntity.getId() > 0) {
            GameInfoDatabase.getInstance(context).getGameStateListDao()
                .updateGameStateInfo(stateEntity);
          } else {
            GameInfoDatabase.getInstance(context).getGameStateListDao()
                .addGameStateInfo(stateEntity);
          }
        } catch (Exception e) {
          PLogger.error(TAG, "addOrUpdateGameStateInfo error:" + e.getMessage());
        }
      }
      case METHOD_DELETE_GAME_STATE_LIST_ITEM -> {
        if (TextUtils.isEmpty(arg)) {
          return null;
        }
        try {
          Gson gson = new Gson();
          StateEntity stateEntity = gson.fromJson(arg, StateEntity.class);
          if (stateEntity == null) {
            PLogger.error(TAG, "deleteGameStateListItem stateEntity is null");
            return null;
          }
          GameInfoDatabase.getInstance(context).getGameStateListDao()
              .deleteGameStateListItem(stateEntity);
        } catch (Exception e) {
          PLogger.error(TAG, "deleteGameStateListItem error:" + e.getMessage());
        }
      }
      case METHOD_GET_STATE_ALL_BY_GAME_ID -> {
        // On empty input an empty bundle, not null, comes back, and the client reports it as
        // missing stateList JSON.
        Bundle bundle = new Bundle();
        if (TextUtils.isEmpty(arg)) {
          return bundle;
        }
        List<StateEntity> stateList = GameInfoDatabase.getInstance(context).getGameStateListDao()
            .getStateAllByGameId(arg);
        Gson gson = new Gson();
        String json = gson.toJson(stateList);
        bundle.putString("stateList", json);
        return bundle;
      }
      case METHOD_GET_STATE_BY_WEB_ID -> {
        Bundle bundle = new Bundle();
        if (TextUtils.isEmpty(arg)) {
          return bundle;
        }
        StateEntity stateEntity = GameInfoDatabase.getInstance(context).getGameStateListDao()
            .getStateByWebId(arg);
        if (stateEntity == null) {
          return bundle;
        }
        Gson gson = new Gson();
        String json = gson.toJson(stateEntity);
        bundle.putString("stateEntity", json);
        return bundle;
      }
    }

    // Handled after the switch; stateCount is written only when parsing and the query succeed,
    // otherwise an empty bundle goes back and the client reads it as 0.
    if (METHOD_GET_STATE_COUNT.equals(method)) {
      Bundle bundle = new Bundle();
      if (TextUtils.isEmpty(arg)) {
        return bundle;
      }
      try {
        Map<String, Object> param = new Gson().fromJson(arg,
            new TypeToken<Map<String, Object>>() {}.getType());
        // A non-string gameId throws ClassCastException, caught below; a missing key passes null
        // to the DAO.
        String gameId = (String) param.get("gameId");
        Object dateObj = param.get("date");
        if (dateObj == null) {
          PLogger.error(TAG, "getStateCount date is null");
          return bundle;
        }
        long date;
        // Gson 默认把数字解析为 Double
        if (dateObj instanceof Double) {
          // Doubles hold integers exactly up to 2^53, so 1700000000000 arrives as 1.7E12 and
          // converts back to 1700000000000 without loss.
          date = ((Double) dateObj).longValue();
        } else if (dateObj instanceof Long) {
          date = (long) dateObj;
        } else {
          PLogger.error(TAG, "getStateCount date type error: " + dateObj.getClass().getName());
          return bundle;
        }
        long finalDate = date;
        int stateCount = GameInfoDatabase.getInstance(context).getGameStateListDao()
            .getStateCount(gameId, finalDate);
        bundle.putInt("stateCount", stateCount);
        return bundle;
      } catch (Exception e) {
        PLogger.error(TAG, "getStateCount error:" + e.getMessage());
      }
      return bundle;
    }

    // Takes no argument; arg and extras are ignored.
    if (METHOD_GET_WEB_STATE_COUNT.equals(method)) {
      Bundle bundle = new Bundle();
      int webStateCount = GameInfoDatabase.getInstance(context).getGameStateListDao()
          .getWebStateCount();
      bundle.putInt("webStateCount", webStateCount);
      return bundle;
    }
    // Reached by the three write methods and by any unknown method name.
    return null;
  }

  @Nullable
  @Override
  public String getType(@NonNull Uri uri) {
    // Every URI gets an empty type, and the CRUD overrides below return null or 0, so data moves
    // only through call.
    return "";
  }

  @Nullable
  @Override
  public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
    return null;
  }

  @Override
  public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                    @Nullable String[] selectionArgs) {
    return 0;
  }

  @Nullable
  @Override
  public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                      @Nullable String[] selectionArgs, @Nullable String sortOrder) {
    return null;
  }

  /**
   * Does no setup; the database is opened on the first call that reaches
   * GameInfoDatabase.getInstance.
   */
  @Override
  public boolean onCreate() {
    return true;
  }
}
