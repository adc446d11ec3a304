/*
 * Receives callbacks from the mediation SDK through FuseSDKListener and forwards a few of them.
 * Session login errors and session start go to the Mediation partner. Ad shown, ad closing,
 * display failure, availability and rewarded completion go to the MediationContentMediator. Every
 * other callback, including the friend, account, notification, offer, purchase, time and GCM token
 * events, has an empty body and is dropped. Both collaborators are set only in the package-private
 * constructor and are not null-checked, so a null argument shows up as a NullPointerException on
 * the first callback forwarded to it.
 */
package com.peltabex.android.mediation.internal;

import com.peltabex.android.mediation.internal.content.MediationContentMediator;
import com.peltabex.mediation.FuseError;
import com.peltabex.mediation.FuseSDKListener;
import com.peltabex.mediation.IAPOfferInfo;
import com.peltabex.mediation.RewardedInfo;
import com.peltabex.mediation.VGOfferInfo;
import com.peltabex.mediation.player.Player;

import java.util.ArrayList;
import java.util.Date;

/*
 * Listen to the callback events in the Mediation SDK.
 */
public class MediationListenerImpl implements FuseSDKListener {

    /**
     * Target for the two session-level callbacks.
     */
    private Mediation mPartner;
    /**
     * Target for every forwarded ad callback.
     */
    private MediationContentMediator mMediator;

     MediationListenerImpl(Mediation partner, MediationContentMediator mediator) {
        mPartner = partner;
        mMediator = mediator;
    }

    @Override
    public void gameConfigurationReceived() {

    }

    @Override
    public void accountLoginError(String playerId, FuseError error) {

    }

    @Override
    public void notificationAction(String notificationId) {

    }

    @Override
    public void sessionLoginError(FuseError error) {
        mPartner.onSessionLoginError(error);
    }

    @Override
    public void accountLoginComplete(int playerSource, String playerId) {

    }

    @Override
    public void notificationWillClose() {

    }

    @Override
    public void sessionStartReceived() {
        mPartner.onSessionStartReceived();
    }

    @Override
    public void friendAdded(String playerId, FuseError error) {

    }

    @Override
    public void friendRemoved(String playerId, FuseError error) {

    }

    @Override
    public void friendAccepted(String playerId, FuseError error) {

    }

    @Override
    public void friendRejected(String playerId, FuseError error) {

    }

    @Override
    public void friendsMigrated(String playerId, FuseError error) {

    }

    @Override
    public void friendsListUpdated(ArrayList<Player> friends) {

    }

    @Override
    public void friendsListError(FuseError error) {

    }

    @Override
    public void virtualGoodsOfferAcceptedWithObject(VGOfferInfo vgOffer) {

    }

    @Override
    public void IAPOfferAcceptedWithObject(IAPOfferInfo iapOffer) {

    }

    @Override
    public void adWillClose() {
        mMediator.onAdWillClose();
    }

    @Override
    public void timeUpdated(Date newTime) {

    }

    @Override
    public void didReceiveGCMRegistrationToken(String newRegistrationId) {

    }

    @Override
    public void adDidShow(int networkId, int mediaType) {
        // The network id and media type are not passed on, so the mediator only learns that some
        // ad was shown.
        mMediator.onAdDidShow();
    }

    @Override
    public void adFailedToDisplay() {
        mMediator.onAdFailedToDisplay();
    }

    @Override
    public void adDeclined() {

    }

    @Override
    public void adAvailabilityResponse(boolean available, String zoneId, int error) {
        // Availability, zone id and error code pass through unchanged.
        mMediator.onAdAvailabilityResponse(available, zoneId, error);
    }

    @Override
    public void rewardedAdCompleteWithObject(RewardedInfo rewardedInfo) {
        // The RewardedInfo payload is dropped, so only the fact of completion reaches the
        // mediator.
        mMediator.onRewardedAdCompleteWithObject();
    }

    @Override
    public void handleAdClickWithUrl(String adURL) {

    }

    @Override
    public void purchaseVerification(int didComplete, String transactionId, String originalTransactionId) {

    }
}
