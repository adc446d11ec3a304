package com.peltabex.mediation.gameconfig;

import com.peltabex.mediation.FuseError;
import com.peltabex.mediation.GameDataListener;
import com.peltabex.mediation.api.API;
import com.peltabex.mediation.api.Action;
import com.peltabex.mediation.api.Response;
import com.peltabex.mediation.login.Account;
import com.peltabex.mediation.login.AccountType;
import com.peltabex.mediation.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameDataManager {
    private final API mApi;
    private final GameDataListener mListener;

    /**
     * Request ids start at 0 and count up per manager instance. -1 is reserved for rejected input.
     */
    private int gameDataRequestId;

    public GameDataManager(API api, GameDataListener listener) {
        this.mApi = api;
        this.mListener = listener;

        this.gameDataRequestId = 0;
    }

    /**
     * Retrieves game data from the server.  The requestId should be held and used to correlate
     * future callback reponses.  See {@link GameDataListener#gameDataError(FuseError, int)} and
     * {@link GameDataListener#gameDataReceived(String, HashMap, int)}.
     *
     * @param account a valid account object.  Must not be nil unless friendID is valid.
     * @param friendFuseID the Fuse ID of the friend to fetch game data from.  Must be nil unless
     *                     a playerAccount object is not provided.
     * @param key the key sent with the request; an empty string is sent if nil.
     * @param keys A list of specific keys, sent comma-separated; an empty string is sent if nil.
     * @return A request ID which will be used to indicate the result of the request, or -1 on bad input.
     */
    public int getGameData(Account account, String friendFuseID, String key, ArrayList<String> keys) {
        // A non-empty friend id takes precedence, and in that case account is never read and may
        // be null.
        boolean isFriend = (friendFuseID != null && friendFuseID.length() > 0);

        // With no friend id, the account must have a non-empty id other than "0". Rejected calls
        // report BAD_DATA with id -1 and do not use up a request id.
        if (!isFriend && (account == null || account.accountId.length() == 0 || account.accountId.equals("0"))) {
            this.mListener.gameDataError(FuseError.BAD_DATA, -1);
            return -1;
        }

        // The id is taken and the counter advanced before the call, so the returned id matches the
        // one the callbacks report.
        int requestId = gameDataRequestId;
        gameDataRequestId++;

        final int capturedRequestId = requestId;
        mApi.getGameData(requestId,
                isFriend ? friendFuseID : account.accountId,
                isFriend ? AccountType.FUSE_USER.value() : account.accountType.value(),
                isFriend,
                key != null ? key : "",
                keys != null ? StringUtil.join(keys, ",") : "",
                new Action.ActionListener<GameDataManager>(this) {
                    @Override
                    public void onActionRequestCompleted(GameDataManager thisAction, Response response) {
                        // A completed response without game data is reported as SERVER_ERROR
                        // rather than as an empty result.
                        if (response.gameData != null) {
                            // For a friend request with a null account, the reported account id is
                            // "" and not the friend id.
                            thisAction.mListener.gameDataReceived(account != null ? account.accountId : "", response.gameData, capturedRequestId);
                        } else {
                            thisAction.mListener.gameDataError(FuseError.SERVER_ERROR, capturedRequestId);
                        }
                    }

                    @Override
                    public void onActionRequestFailed(GameDataManager thisAction, FuseError fuseError) {
                        thisAction.mListener.gameDataError(fuseError, capturedRequestId);
                    }
                }
        );

        return requestId;
    }

    /**
     * Sends individual game data records to the server as key-value pairs.  The
     * requestId should be held and used to correlate future callback reponses.  See
     * {@link GameDataListener#gameDataError(FuseError, int)} and
     * {@link GameDataListener#gameDataSetAcknowledged(int)}.
     *
     * @param account a valid account object.  Must not be nil unless friendID is valid.
     * @param friendFuseID the Fuse ID of the friend to send game data for.  Must be nil unless
     *                     a playerAccount object is not provided.
     * @param key the key sent with the request; an empty string is sent if nil.
     * @param gameData A hash of keys and values to send to the server.
     * @return A request ID which will be used to indicate the result of the request, or -1 on bad input.
     */
    public int setGameData(Account account, String friendFuseID, String key, HashMap<String, String> gameData) {
        // The payload is built before the account check, so a JSONException also returns -1
        // without using up a request id.
        JSONArray dataPayload = new JSONArray();
        try {
            for (Map.Entry<String, String> entry : gameData.entrySet()) {
                JSONObject gameDataEntry = new JSONObject();
                String dataKey = entry.getKey();
                String dataValue = entry.getValue();
                // Entries with a null or empty key or a null value are skipped silently. An empty
                // value is still sent.
                if (!StringUtil.isNullOrEmpty(dataKey) && dataValue != null) {
                    gameDataEntry.put("k", dataKey);
                    gameDataEntry.put("v", dataValue);
                    gameDataEntry.put("b", "0");
                    dataPayload.put(gameDataEntry);
                }
            }
        } catch (JSONException e) {
            this.mListener.gameDataError(FuseError.BAD_DATA, -1);
            return -1;
        }

        boolean isFriend = (friendFuseID != null && friendFuseID.length() > 0);
        if (!isFriend && (account == null || account.accountId.length() == 0 || account.accountId.equals("0"))) {
            this.mListener.gameDataError(FuseError.BAD_DATA, -1);
            return -1;
        }

        int requestId = gameDataRequestId;
        gameDataRequestId++;

        final int capturedRequestId = requestId;
        mApi.sendGameData(requestId,
                isFriend ? friendFuseID : account.accountId,
                isFriend ? AccountType.FUSE_USER.value() : account.accountType.value(),
                isFriend,
                key != null ? key : "",
                dataPayload,
                new Action.ActionListener<GameDataManager>(this) {
                    @Override
                    public void onActionRequestCompleted(GameDataManager thisAction, Response response) {
                        // The response body is ignored, and any completion counts as
                        // acknowledgement.
                        thisAction.mListener.gameDataSetAcknowledged(capturedRequestId);
                    }

                    @Override
                    public void onActionRequestFailed(GameDataManager thisAction, FuseError fuseError) {
                        thisAction.mListener.gameDataError(fuseError, capturedRequestId);
                    }
                }
        );

        return requestId;
    }
}
