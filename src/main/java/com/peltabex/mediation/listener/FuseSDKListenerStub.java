/*
 * Gives an empty body for each FuseSDKListener callback declared here. A listener can then extend
 * it and override only the events it cares about. Every callback it does not override is silently
 * ignored.
 */
package com.peltabex.mediation.listener;

import com.peltabex.mediation.FuseError;
import com.peltabex.mediation.FuseSDKListener;
import com.peltabex.mediation.IAPOfferInfo;
import com.peltabex.mediation.RewardedInfo;
import com.peltabex.mediation.VGOfferInfo;
import com.peltabex.mediation.player.Player;

import java.util.ArrayList;
import java.util.Date;

public class FuseSDKListenerStub implements FuseSDKListener {

    @Override
    public void sessionStartReceived() {}

    /**
     * Empty, so session login errors pass unnoticed unless a subclass overrides this.
     */
    @Override
    public void sessionLoginError(FuseError error) {}

    @Override
    public void gameConfigurationReceived() {}

    @Override
    public void accountLoginComplete(int type, String accountId) {}

    /**
     * The failing account id and error are dropped here. Override this to react to login failures.
     */
    @Override
    public void accountLoginError(String accountId, FuseError error) {}

    @Override
    public void notificationAction(String action) {}

    @Override
    public void notificationWillClose() {}

    @Override
    public void friendAdded(String fuseId, FuseError error) {}

    @Override
    public void friendRemoved(String fuseId, FuseError error) {}

    @Override
    public void friendAccepted(String fuseId, FuseError error) {}

    @Override
    public void friendRejected(String fuseId, FuseError error) {}

    @Override
    public void friendsMigrated(String fuseId, FuseError migrateFriendsError) {}

    @Override
    public void friendsListUpdated(ArrayList<Player> friendList) {}

    @Override
    public void friendsListError(FuseError error) {}

    /**
     * The verification result and both transaction ids are discarded by default.
     */
    @Override
    public void purchaseVerification(int verified, String transaction_id, String originalTransactionID) {}

    /**
     * Availability answers for ad zones are ignored unless overridden.
     */
    @Override
    public void adAvailabilityResponse(boolean available, String adZone, int error) {}

    @Override
    public void adWillClose() {}

    @Override
    public void adFailedToDisplay() {}

    @Override
    public void adDidShow(int networkID, int mediaType) {}

    @Override
    public void adDeclined() {}

    /**
     * Reward details are not acted on here. A subclass must override this to grant anything.
     */
    @Override
    public void rewardedAdCompleteWithObject(RewardedInfo rewardInfo) {}

    @Override
    public void IAPOfferAcceptedWithObject(IAPOfferInfo offer) {}

    @Override
    public void virtualGoodsOfferAcceptedWithObject(VGOfferInfo offer) {}

    @Override
    public void timeUpdated(Date time) {}

    @Override
    public void didReceiveGCMRegistrationToken(String newRegistrationID) {}

    /**
     * The clicked URL is ignored by default.
     */
    @Override
    public void handleAdClickWithUrl(String url) {}

}
