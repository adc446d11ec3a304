/*
 * Builds and submits requests and telemetry events for a REST API. Each public method packs its
 * arguments into a fresh Params under fixed wire key names. It then wraps that Params, one
 * ActionType and the caller's ActionListener in an Action and hands it to postAction, which is
 * inherited from APIBase. The class has no fields, so calls share no state here, and queueing,
 * sending and any reply are left to APIBase and the objects given to the constructors. Some
 * optional arguments are null-checked, so a null drops that key; every other argument is put
 * unconditionally.
 */
package com.peltabex.mediation.api;

import android.content.Context;
import android.os.Handler;

import com.mopub.volley.RequestQueue;
import com.peltabex.mediation.api.Action.ActionListener;
import com.peltabex.mediation.api.Action.Params;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class containing methods for sending all supported actions for the Peltabex
 * REST API.
 */
public class API extends APIBase {
   /**
    * Forwards only the context and request builder to APIBase. The queue, handler and blocker that
    * the other constructor takes are not given here, so APIBase decides how they are obtained.
    */
   public API(final Context context, final RequestBuilder requestBuilder) {
      super(context, requestBuilder);
   }

   /**
    * Forwards all five arguments unchanged to the APIBase constructor. A caller can therefore
    * choose the Volley RequestQueue, the Handler and the ActionBlocker instead of leaving them to
    * APIBase.
    */
   @SuppressWarnings("unused")
   public API(final Context context, final RequestQueue queue, final RequestBuilder builder,
      final Handler requestHandler, final ActionBlocker actionBlocker) {
      super(context, queue, builder, requestHandler, actionBlocker);
   }

   /**
    * Submit an action for the REST API method: SessionStart
    */

   public void startSession(String name, String model, String sysver,
      String machine, String country, String language,
      String tz, String tzo, boolean jb, boolean e, Double lat,
      Double lon, Double ha, Integer ppi, boolean optout, String bundle, String androidId, ActionListener listener) {
      // Starts from an empty Params, so only keys put below reach the Action; nothing from an
      // earlier call carries over.
      Params params = new Params();
      // Each nullable device or locale string is put only when present, so a null argument leaves
      // its key out of the request entirely rather than adding it with no value.
      if (name != null) {
         params.put("name", name);
      }
      if (model != null) {
         params.put("model", model);
      }
      if (sysver != null) {
         params.put("sysver", sysver);
      }
      if (machine != null) {
         params.put("machine", machine);
      }
      if (country != null) {
         params.put("country", country);
      }
      if (language != null) {
         params.put("language", language);
      }
      if (tz != null) {
         params.put("tz", tz);
      }
      if (tzo != null) {
         params.put("tzo", tzo);
      }
      // The two flags are primitive booleans, so they are sent on every call as true or false and
      // cannot be omitted.
      params.put("jb", jb);
      params.put("e", e);
      // Location and the boxed numbers are optional one by one. For example, lat = null, lon =
      // 2.35, ha = null and ppi = 326 send lon and ppi but no lat or ha key.
      if (lat != null) {
         params.put("lat", lat);
      }
      if (lon != null) {
         params.put("lon", lon);
      }
      if (ha != null) {
         params.put("ha", ha);
      }
      if (ppi != null) {
         params.put("ppi", ppi);
      }
      // opt_out, bundle and android_id are put with no null check, unlike the optional fields
      // above, so these three keys are present on every call.
      params.put("opt_out", optout);
      params.put("bundle", bundle);
      params.put("android_id", androidId);
      // SESSION_START marks this request's type, and the listener given here is the one the Action
      // carries to APIBase.
      Action action = new Action(ActionType.SESSION_START, params, listener);
      postAction(action);
   }

   /**
    * Asks for ads for a named zone. Unlike startSession, every argument here, including tz and
    * tzo, is put without a null check, so all four keys are always present.
    */
   @SuppressWarnings("unused")
   public void getAds(String zoneName, String need, String tz, String tzo, ActionListener listener) {
      Params params = new Params();
      params.put("zone_name", zoneName);
      params.put("need", need);
      params.put("tz", tz);
      params.put("tzo", tzo);
      Action action = new Action(ActionType.GET_AD, params, listener);
      postAction(action);
   }

   /**
    * Sends only the time-zone pair, under the same tz and tzo keys that startSession and getAds
    * use, with REQUEST_AD_BODY as the type.
    */
   public void requestAdBodies(String tz, String tzo, ActionListener listener) {
      Params params = new Params();
      params.put("tz", tz);
      params.put("tzo", tzo);
      Action action = new Action(ActionType.REQUEST_AD_BODY, params, listener);
      postAction(action);
   }

   /**
    * Submit an action for the REST API method: AdClick
    */
   public void adClicked(
      int adProvider, int adZone, long millis, Integer assetId, Integer campaignId, long timestamp, ActionListener listener) {
      // assetId and campaignId are boxed so callers can pass null, which leaves the key out. The
      // network, zone, elapsed value and timestamp are primitives and are always sent.
      Params params = new Params();
      params.put("ad_network", adProvider);
      params.put("zone_id", adZone);
      params.put("seconds", millis);
      if (assetId != null) {
         params.put("asset_id", assetId);
      }
      if (campaignId != null) {
         params.put("campaign_id", campaignId);
      }
      params.put("timestamp", timestamp);
      Action action = new Action(ActionType.NETWORK_AD_CLICK, params, listener);
      postAction(action);
   }

   /**
    * Submit an action for the REST API method: AdComplete
    */
   @SuppressWarnings("all")
   public void adCompleted(int adProvider, int adZone, long millis, long timestamp, ActionListener listener) {
      // Shares its four keys (ad_network, zone_id, seconds, timestamp) with adSkipped, adClosed,
      // rewardAccepted and rewardDeclined, so only the action type tells these five events apart.
      Params params = new Params();
      params.put("ad_network", adProvider);
      params.put("zone_id", adZone);
      params.put("seconds", millis);
      params.put("timestamp", timestamp);
      Action action = new Action(ActionType.NETWORK_AD_COMPLETE, params, listener);
      postAction(action);
   }

   /**
    * Submit an action reporting that a network video was skipped.
    */
   @SuppressWarnings("all")
   public void adSkipped(int adProvider, int adZone, long millis, long timestamp, ActionListener listener) {
      // Same four-key payload as adCompleted. NETWORK_VIDEO_SKIP is the only thing that marks the
      // event as a skip.
      Params params = new Params();
      params.put("ad_network", adProvider);
      params.put("zone_id", adZone);
      params.put("seconds", millis);
      params.put("timestamp", timestamp);
      Action action = new Action(ActionType.NETWORK_VIDEO_SKIP, params, listener);
      postAction(action);
   }

   /**
    * Submit an action for the REST API method: AdDisplayed
    */
   @SuppressWarnings("all")
   public void adDisplayed(
      final int adapterId, final int zoneId, final Integer offerId, final Integer assetId, final Integer campaignId,
      final int waterfallPosition, final String waterfallOrderingId, final long timeFromAdRequestMS,
      final long timeFromSessionRequestMS, final long timestamp, final ActionListener listener) {
      // The offer, asset and campaign ids are optional and dropped when null. The two durations,
      // counted from the ad request and from the session request, go out as t_action and
      // t_session. adDisplayFailed, adapterLoadSuccess, adapterLoadFail and both checkAd methods
      // use these same two keys.
      Params params = new Params();
      params.put("ad_network", adapterId);
      params.put("zone_id", zoneId);
      if (offerId != null) {
         params.put("offer_id", offerId);
      }
      if (assetId != null) {
         params.put("asset_id", assetId);
      }
      if (campaignId != null) {
         params.put("campaign_id", campaignId);
      }
      // Waterfall position and ordering id are always sent together, so the event can be tied to
      // one slot in one waterfall.
      params.put("waterfall_position", waterfallPosition);
      params.put("waterfall", waterfallOrderingId);
      params.put("t_action", timeFromAdRequestMS);
      params.put("t_session", timeFromSessionRequestMS);
      params.put("timestamp", timestamp);

      final Action action = new Action(ActionType.NETWORK_AD_VIEW, params, listener);
      postAction(action);
   }

   /**
    * Failure counterpart of adDisplayed. It carries no offer, asset or campaign ids, but adds an
    * integer error code under error. Every value is a primitive except the waterfall id string,
    * which is put without a null check.
    */
   @SuppressWarnings("unused")
   public void adDisplayFailed(
      final int adapterId, final int zoneId, final int waterfallPosition, final String waterfallOrderingId,
      final long timeFromAdRequestMS, final long timeFromSessionRequestMS, final int error,final long timestamp, final ActionListener listener) {
      Params params = new Params();
      params.put("ad_network", adapterId);
      params.put("zone_id", zoneId);
      params.put("waterfall_position", waterfallPosition);
      params.put("waterfall", waterfallOrderingId);
      params.put("t_action", timeFromAdRequestMS);
      params.put("t_session", timeFromSessionRequestMS);
      params.put("error", error);
      params.put("timestamp", timestamp);

      final Action action = new Action(ActionType.NETWORK_AD_VIEW_FAILED, params, listener);
      postAction(action);
   }

   /**
    * Carries no ad_network key, only the zone, the waterfall id and the two durations, with
    * NETWORK_CHECKAD_SUCCESS as the type.
    */
   @SuppressWarnings("unused")
   public void checkAdSuccess(final int zoneId, final String waterfallOrderingId,final long timeFromAdRequestMS,
                            final long timeFromSessionRequestMS, final ActionListener listener) {
      final Params params = new Params();
      params.put("zone_id", zoneId);
      params.put("waterfall", waterfallOrderingId);
      params.put("t_action", timeFromAdRequestMS);
      params.put("t_session", timeFromSessionRequestMS);
      final Action action = new Action(ActionType.NETWORK_CHECKAD_SUCCESS, params, listener);
      postAction(action);
   }

   /**
    * Same keys as checkAdSuccess plus the reason code. The code is sent under the key error, like
    * the codes in adDisplayFailed and adapterLoadFail.
    */
   @SuppressWarnings("unused")
   public void checkAdFail(final int zoneId, final String waterfallOrderingId,final long timeFromAdRequestMS,
                              final long timeFromSessionRequestMS, final int reason, final ActionListener listener) {
      final Params params = new Params();
      params.put("zone_id", zoneId);
      params.put("waterfall", waterfallOrderingId);
      params.put("t_action", timeFromAdRequestMS);
      params.put("t_session", timeFromSessionRequestMS);
      params.put("error", reason);
      final Action action = new Action(ActionType.NETWORK_CHECKAD_FAIL, params, listener);
      postAction(action);
   }
   
   /**
    * Submit an action for the REST API method: AdProviderLoaded
    */
   @SuppressWarnings("all")
   public void adapterLoadSuccess(
      final int adapterId, final int zoneId, final int waterfallPosition, final String waterfallOrderingId,
      final long timeFromAdRequestMS, final long timeFromSessionRequestMS, final ActionListener listener) {
      // Uses the first six keys of adDisplayFailed, without error and timestamp. This payload has
      // no timestamp key at all, unlike most event methods here.
      Params params = new Params();
      params.put("ad_network", adapterId);
      params.put("zone_id", zoneId);
      params.put("waterfall_position", waterfallPosition);
      params.put("waterfall", waterfallOrderingId);
      params.put("t_action", timeFromAdRequestMS);
      params.put("t_session", timeFromSessionRequestMS);

      final Action action = new Action(ActionType.NETWORK_PROVIDER_LOADED, params, listener);
      postAction(action);
   }

   /**
    * Submit an action for the REST API method: AdProviderFailedToLoad
    */
   @SuppressWarnings("all")
   public void adapterLoadFail(
      final int adapterId, final int zoneId, final int waterfallPosition, final String waterfallOrderingId,
      final long timeFromAdRequestMS, final long timeFromSessionRequestMS, final int error, final String metadata, final ActionListener listener) {
      // Adds error and a free-form metadata string to the adapterLoadSuccess keys. metadata is put
      // without a null check.
      Params params = new Params();
      params.put("ad_network", adapterId);
      params.put("zone_id", zoneId);
      params.put("waterfall_position", waterfallPosition);
      params.put("waterfall", waterfallOrderingId);
      params.put("t_action", timeFromAdRequestMS);
      params.put("t_session", timeFromSessionRequestMS);
      params.put("error", error);
      params.put("metadata", metadata);

      final Action action = new Action(ActionType.NETWORK_PROVIDER_FAILED, params, listener);
      postAction(action);
   }

   /**
    * Track when requested by the adapter
    */
   @SuppressWarnings("unused")
   public void adapterLoadRequested(int adapterId, int adZone, long millis, ActionListener listener) {
      // Sends only adapter, zone and elapsed value, with no timestamp key. adapterNotReadyToLoad
      // builds the identical payload.
      Params params = new Params();
      params.put("ad_network", adapterId);
      params.put("zone_id", adZone);
      params.put("seconds", millis);
      Action action = new Action(ActionType.NETWORK_AD_REQUEST, params, listener);
      postAction(action);
   }

   /**
    * Identical to adapterLoadRequested except for the type NETWORK_NOT_READY.
    */
   @SuppressWarnings("unused")
   public void adapterNotReadyToLoad(int adapterId, int adZone, long millis, ActionListener listener) {
      Params params = new Params();
      params.put("ad_network", adapterId);
      params.put("zone_id", adZone);
      params.put("seconds", millis);
      Action action = new Action(ActionType.NETWORK_NOT_READY, params, listener);
      postAction(action);
   }

   /**
    * Submit an action for the REST API method: ContentExpired
    */
   @SuppressWarnings("unused")
   public void contentExpired(
      int adProvider, String serveId, long expirationTimestamp, int ttlSeconds, ActionListener listener) {
      // Reports expiry of one served item by its serve id. It sends both the absolute expiry
      // timestamp and the time-to-live in seconds, under ttl_s.
      Params params = new Params();
      params.put("ad_network", adProvider);
      params.put("serve_id", serveId);
      params.put("expiration_timestamp", expirationTimestamp);
      params.put("ttl_s", ttlSeconds);
      Action action = new Action(ActionType.CONTENT_EXPIRED, params, listener);
      postAction(action);
   }

   /**
    * Submit an action for the REST API method: OfferViewed
    */
   @SuppressWarnings("unused")
   public void offerViewed(
      int adNetworkId, int adZoneId, int offerId, Integer contentId, long seconds, long timestamp, ActionListener listener) {
      // Offer events send the zone as ad_zone_id, not the zone_id key of the network ad methods.
      // contentId is boxed and omitted when null.
      Params params = new Params();
      params.put("ad_network", adNetworkId);
      params.put("ad_zone_id", adZoneId);
      params.put("offer_id", offerId);
      if (contentId != null) {
         params.put("content_id", contentId);
      }
      params.put("seconds", seconds);
      params.put("timestamp", timestamp);
      Action action = new Action(ActionType.OFFER_VIEW, params, listener);
      postAction(action);
   }

   /**
    * Tell Peltabex that a user has accepted an offer
    */
   @SuppressWarnings("unused")
   public void offerAccepted(
      int adNetworkId, int adZoneId, int offerId, Integer contentId, long seconds, long timestamp, ActionListener listener) {
      // Same payload as offerViewed and offerRejected; OFFER_CLICK is the only difference.
      Params params = new Params();
      params.put("ad_network", adNetworkId);
      params.put("ad_zone_id", adZoneId);
      params.put("offer_id", offerId);
      if (contentId != null) {
         params.put("content_id", contentId);
      }
      params.put("seconds", seconds);
      params.put("timestamp", timestamp);
      Action action = new Action(ActionType.OFFER_CLICK, params, listener);
      postAction(action);
   }

   /**
    * Tell Peltabex that a user has rejected an offer
    */
   @SuppressWarnings("unused")
   public void offerRejected(
      int adNetworkId, int adZoneId, int offerId, Integer contentId, long seconds, long timestamp, ActionListener listener) {
      // Same payload again, distinguished only by OFFER_CANCEL.
      Params params = new Params();
      params.put("ad_network", adNetworkId);
      params.put("ad_zone_id", adZoneId);
      params.put("offer_id", offerId);
      if (contentId != null) {
         params.put("content_id", contentId);
      }
      params.put("seconds", seconds);
      params.put("timestamp", timestamp);
      Action action = new Action(ActionType.OFFER_CANCEL, params, listener);
      postAction(action);
   }

   /**
    * Tell Peltabex that a user has accepted a rewarded offer
    */
   @SuppressWarnings("unused")
   public void rewardAccepted(int adNetwork, int adZone, long seconds, long timestamp, ActionListener listener) {
      // Uses the four-key payload shared with adCompleted; REWARDED_OFFER_ACCEPTED is what
      // separates it.
      Params params = new Params();
      params.put("ad_network", adNetwork);
      params.put("zone_id", adZone);
      params.put("seconds", seconds);
      params.put("timestamp", timestamp);
      Action action = new Action(ActionType.REWARDED_OFFER_ACCEPTED, params, listener);
      postAction(action);
   }

   /**
    * Tell Peltabex that a user has rejected a rewarded offer
    */
   @SuppressWarnings("unused")
   public void rewardDeclined(int adNetwork, int adZone, long seconds, long timestamp, ActionListener listener) {
      // Mirror of rewardAccepted with REWARDED_OFFER_DECLINED as the type.
      Params params = new Params();
      params.put("ad_network", adNetwork);
      params.put("zone_id", adZone);
      params.put("seconds", seconds);
      params.put("timestamp", timestamp);
      Action action = new Action(ActionType.REWARDED_OFFER_DECLINED, params, listener);
      postAction(action);
   }

   /**
    * Submit an action for the REST API method: RegisterVastProgress
    */
   @SuppressWarnings("unused")
   public void vastProgress(int adapterId, int percentage, long timestamp, ActionListener listener) {
      // VAST methods name the adapter under provider rather than ad_network. percentage is passed
      // as given, with no range check here.
      Params params = new Params();
      params.put("provider", adapterId);
      params.put("progress", percentage);
      params.put("timestamp", timestamp);
      Action action = new Action(ActionType.REGISTER_VAST_PROGRESS, params, listener);
      postAction(action);
   }

   /**
    * Submit an action for the REST API method: RegisterVastError
    */
   @SuppressWarnings("unused")
   public void vastError(int adapterId, int type, long timestamp, ActionListener listener) {
      // Sends only provider, the error type code under error, and timestamp.
      Params params = new Params();
      params.put("provider", adapterId);
      params.put("error", type);
      params.put("timestamp", timestamp);
      Action action = new Action(ActionType.REGISTER_VAST_ERROR, params, listener);
      postAction(action);
   }

   /**
    * Submit an action for the REST API method: RegisterVastSkip
    */
   @SuppressWarnings("unused")
   public void vastSkip(int adapterId, long timestamp, ActionListener listener) {
      // Sends only provider and timestamp. vastReplay sends the same pair under a different type.
      Params params = new Params();
      params.put("provider", adapterId);
      params.put("timestamp", timestamp);
      Action action = new Action(ActionType.REGISTER_VAST_SKIP, params, listener);
      postAction(action);
   }

   /**
    * Submit an action for the REST API method: RegisterVastReplay
    */
   @SuppressWarnings("unused")
   public void vastReplay(int adapterId, long timestamp, ActionListener listener) {
      // Same two keys as vastSkip, with REGISTER_VAST_REPLAY as the type.
      Params params = new Params();
      params.put("provider", adapterId);
      params.put("timestamp", timestamp);
      Action action = new Action(ActionType.REGISTER_VAST_REPLAY, params, listener);
      postAction(action);
   }

   /**
    * Submit an action for the REST API method: AdClose
    */
   public void adClosed(int adNetwork, int adZone, long seconds, long timestamp, ActionListener listener) {
      // Same four keys as adCompleted and the reward accept and decline events; NETWORK_AD_CLOSE
      // identifies it.
      Params params = new Params();
      params.put("ad_network", adNetwork);
      params.put("zone_id", adZone);
      params.put("seconds", seconds);
      params.put("timestamp", timestamp);
      Action action = new Action(ActionType.NETWORK_AD_CLOSE, params, listener);
      postAction(action);
   }

   /**
    * Submit an action for the REST API method: RewardEarned
    */
   public void rewardEarned(
      int adNetwork, int adZone, long seconds, String account, String itemId, int rewardValue,
      long timestamp, final ActionListener listener) {
      // account is optional and is sent as account_id only when not null, while itemId is put
      // without a check. rewardValue goes out as amount, the key registerVirtualGoodsPurchase also
      // uses.
      Params params = new Params();
      params.put("ad_network", adNetwork);
      params.put("zone_id", adZone);
      params.put("seconds", seconds);
      if (account != null) {
         params.put("account_id", account);
      }
      params.put("item_id", itemId);
      params.put("amount", rewardValue);
      params.put("timestamp", timestamp);
      Action action = new Action(ActionType.REWARDED_VIDEO_COMPLETED, params, listener);
      postAction(action);
   }

   /**
    * Submit an action for the REST API method: SessionEnd
    */
   public void endSession(final ActionListener listener) {
      // An empty Params is still created because the Action constructor takes one. This method
      // contributes no keys; SESSION_END alone defines the request.
      Params params = new Params();
      Action action = new Action(ActionType.SESSION_END, params, listener);
      postAction(action);
   }

   /**
    * Submit an action for the REST API method: AddFriend
    */
   @SuppressWarnings("unused")
   public void addFriend(String userId, int userType, String friendId, final ActionListener listener) {
      // Friend methods send the acting user as account_id with its platform under type, and the
      // other user under fuse_id. acceptFriend, rejectFriend, removeFriend and migrateFriends use
      // this same three-key layout.
      Params params = new Params();
      params.put("account_id", userId);
      params.put("type", userType);
      params.put("fuse_id", friendId);
      Action action = new Action(ActionType.ADD_FRIEND, params, listener);
      postAction(action);
   }

   /**
    * Submit an action for the REST API method: AcceptFriend
    */
   @SuppressWarnings("unused")
   public void acceptFriend(String userId, int userType, String friendId, final ActionListener listener) {
      // Same three keys as addFriend; ACCEPT_FRIEND is the only difference.
      Params params = new Params();
      params.put("account_id", userId);
      params.put("type", userType);
      params.put("fuse_id", friendId);
      Action action = new Action(ActionType.ACCEPT_FRIEND, params, listener);
      postAction(action);
   }

   /**
    * Submit an action for the REST API method: SendPushListAll
    */
   public void sendPushNotificationToAllFriends(
      String userId, int userType, String message, final ActionListener listener) {
      // Has no fuse_id key, only the sender's account and type and the message.
      // sendPushNotificationToFriend adds fuse_id for a single target.
      Params params = new Params();
      params.put("account_id", userId);
      params.put("type", userType);
      params.put("message", message);
      Action action = new Action(ActionType.SEND_PUSH_LIST, params, listener);
      postAction(action);
   }

   /**
    * Submit an action for the REST API method: RegisterId
    */
   public void registerLoginID(String loginId, int type, String alias, int gender, String accessToken, final ActionListener listener) {
      // None of the five values is null-checked. gender is an int code, also used under the same
      // key by registerUserGender.
      Params params = new Params();
      params.put("account_id", loginId);
      params.put("type", type);
      params.put("account_alias", alias);
      params.put("gender", gender);
      params.put("access_token", accessToken);
      Action action = new Action(ActionType.REGISTER_ID, params, listener);
      postAction(action);
   }

   /**
    * Submit an action for the REST API method: MigrateFriends
    */
   public void migrateFriends(
      String userId, int userType, String oldUserId, final ActionListener listener) {
      // The old user id is sent under fuse_id, the key the other friend methods use for the second
      // user.
      Params params = new Params();
      params.put("account_id", userId);
      params.put("type", userType);
      params.put("fuse_id", oldUserId);
      Action action = new Action(ActionType.MIGRATE_FRIENDS, params, listener);
      postAction(action);
   }

   /**
    * Submit an action for the REST API method: ReportFuseNotificationClicked
    */
   @SuppressWarnings("all")
   public void reportFuseNotificationClicked(int notificationId, final ActionListener listener) {
      // Sends only message_id. reportFuseNotificationViewed sends the same key plus shown_on_play.
      Params params = new Params();
      params.put("message_id", notificationId);
      Action action = new Action(ActionType.NOTIFICATION_CLICK, params, listener);
      postAction(action);
   }

   /**
    * Submit an action for the REST API method: ReportFuseNotificationViewed
    */
   @SuppressWarnings("all")
   public void reportFuseNotificationViewed(
      int notificationId, int shownOnPlay, final ActionListener listener) {
      // shownOnPlay is an int and is sent unchanged under shown_on_play.
      Params params = new Params();
      params.put("message_id", notificationId);
      params.put("shown_on_play", shownOnPlay);
      Action action = new Action(ActionType.NOTIFICATION_VIEW, params, listener);
      postAction(action);
   }

   /**
    * Submit an action for the REST API method: PushNotificationViewed
    */
   @SuppressWarnings("all")
   public void reportPushNotificationClicked(String notificationId, String token, final ActionListener listener) {
      // Sends the notification id and device token as strings, keyed notification_id and token,
      // with no null checks.
      Params params = new Params();
      params.put("notification_id", notificationId);
      params.put("token", token);
      Action action = new Action(ActionType.PUSH_NOTIFICATION_VIEW, params, listener);
      postAction(action);
   }

   /**
    * Submit an action for the REST API method: AgeUpdate
    */
   @SuppressWarnings("all")
   public void registerUserAge(int age, final ActionListener listener) {
      // Shares AGE_UPDATE with registerUserBirthday. The two requests differ only in carrying an
      // age or a birthdate key.
      Params params = new Params();
      params.put("age", age);
      Action action = new Action(ActionType.AGE_UPDATE, params, listener);
      postAction(action);
   }

   /**
    * Submit an action for the REST API method: AgeUpdate
    */
   @SuppressWarnings("all")
   public void registerUserBirthday(String birthday, final ActionListener listener) {
      // The birthday string is put unparsed under birthdate; no format is checked here.
      Params params = new Params();
      params.put("birthdate", birthday);
      Action action = new Action(ActionType.AGE_UPDATE, params, listener);
      postAction(action);
   }

   /**
    * Submit an action reporting a game crash.
    */
   @SuppressWarnings("all")
   public void reportCrashInformation(String crashedThreadName, String crashInfo, String stackLogs, int timestamp, String logs, final ActionListener listener) {
      // All five crash fields are put without null checks, so every key is present on every call.
      Params params = new Params();
      params.put("crash_name", crashedThreadName);
      params.put("crash_info", crashInfo);
      params.put("stack", stackLogs);
      params.put("timestamp", timestamp);
      params.put("logs", logs);
      Action action = new Action(ActionType.GAME_CRASH, params, listener);
      postAction(action);
   }

   /**
    * Submit an action for the REST API method: RegisterCustomEvent
    */
   public void registerCustomEvent(int id, int value, final ActionListener listener) {
      // Two overloads share REGISTER_CUSTOM_EVENT and the event_val key. Java picks this one for
      // an int value and the next for a String, so the value handed to Params differs in type.
      Params params = new Params();
      params.put("event_id", id);
      params.put("event_val", value);
      Action action = new Action(ActionType.REGISTER_CUSTOM_EVENT, params, listener);
      postAction(action);
   }

   /**
    * Submit an action for the REST API method: RegisterCustomEvent
    */
   @SuppressWarnings({"unused", "all"})
   public void registerCustomEvent(int id, String value, final ActionListener listener) {
      // String form of registerCustomEvent, chosen at compile time when the value argument is a
      // String.
      Params params = new Params();
      params.put("event_id", id);
      params.put("event_val", value);
      Action action = new Action(ActionType.REGISTER_CUSTOM_EVENT, params, listener);
      postAction(action);
   }

   /**
    * Submit an action for the REST API method: AnalyticsEvent
    */
   @SuppressWarnings({"unused", "all"})
   public void registerEvent(String event, final ActionListener listener) {
      // Three overloads all use ANALYTICS. This one sends a single event key, and the others send
      // e1 to e3 or e1 to e4 plus v, so the set of keys tells the variants apart.
      Params params = new Params();
      params.put("event", event);
      Action action = new Action(ActionType.ANALYTICS, params, listener);
      postAction(action);
   }

   /**
    * Submit an action for the REST API method: AnalyticsEvent
    */
   @SuppressWarnings({"unused", "all"})
   public void registerEvent(String e1, String e2, String e3, String e4, String v, final ActionListener listener) {
      // e1 to e4 and v are each put with no null check.
      Params params = new Params();
      params.put("e1", e1);
      params.put("e2", e2);
      params.put("e3", e3);
      params.put("e4", e4);
      params.put("v", v);
      Action action = new Action(ActionType.ANALYTICS, params, listener);
      postAction(action);
   }

   /**
    * Submit an action for the REST API method: AnalyticsEvent
    */
   @SuppressWarnings({"unused", "all"})
   public void registerEvent(String e1, String e2, String e3, JSONObject dictionary, final ActionListener listener) {
      // Only dictionary is optional. For example, a null dictionary yields a request with just e1,
      // e2 and e3, while a non-null one adds the JSONObject as dictionary.
      Params params = new Params();
      params.put("e1", e1);
      params.put("e2", e2);
      params.put("e3", e3);
      if (dictionary != null) {
         params.put("dictionary", dictionary);
      }
      Action action = new Action(ActionType.ANALYTICS, params, listener);
      postAction(action);
   }

   /**
    * Submit an action for the REST API method: TokenReceived
    */
   @SuppressWarnings("unused")
   public void registerPushNotificationToken(String token, final ActionListener listener) {
      // The token goes under token, the same key reportPushNotificationClicked uses, but with
      // TOKEN_RECEIVED as the type.
      Params params = new Params();
      params.put("token", token);
      Action action = new Action(ActionType.TOKEN_RECEIVED, params, listener);
      postAction(action);
   }

   /**
    * Submit an action for the REST API method: GenderUpdate
    */
   @SuppressWarnings({"unused", "all"})
   public void registerUserGender(int gender, final ActionListener listener) {
      // Sends only the gender code.
      Params params = new Params();
      params.put("gender", gender);
      Action action = new Action(ActionType.GENDER_UPDATE, params, listener);
      postAction(action);
   }

   /**
    * Submit an action for the REST API method: RegisterInAppPurchase
    */
   @SuppressWarnings({"unused", "all"})
   public void registerInAppPurchase(
      String content_id, String order_id, String developer_payload, String purchase_state, long purchase_time,
      String purchase_token, float price, String currency, int purchased_on_play, final ActionListener listener) {
      // Each argument is put under a key with the same name as the argument. price is a float and
      // purchase_time a long, and none of the values is null-checked.
      Params params = new Params();
      params.put("content_id", content_id);
      params.put("order_id", order_id);
      params.put("developer_payload", developer_payload);
      params.put("purchase_state", purchase_state);
      params.put("purchase_time", purchase_time);
      params.put("purchase_token", purchase_token);
      params.put("price", price);
      params.put("currency", currency);
      params.put("purchased_on_play", purchased_on_play);
      Action action = new Action(ActionType.INAPP_PURCHASE, params, listener);
      postAction(action);
   }

   /**
    * Submit an action for the REST API method: RegisterParentalConsent
    */
   @SuppressWarnings("all")
   public void registerParentalConsent(boolean consent, final ActionListener listener) {
      // The primitive boolean is always sent under consent.
      Params params = new Params();
      params.put("consent", consent);
      Action action = new Action(ActionType.REGISTER_PARENTAL_CONSENT, params, listener);
      postAction(action);
   }

   /**
    * Submit an action for the REST API method: RegisterVirtualGoodsPurchase
    */
   @SuppressWarnings({"unused", "all"})
   public void registerVirtualGoodsPurchase(
      final int virtualGoodId, final int numPurchased, final int currency, final ActionListener listener) {
      // Here currency is an int sent as currency_id, unlike the currency string in
      // registerInAppPurchase, and the count goes under amount.
      Params params = new Params();
      params.put("vg_id", virtualGoodId);
      params.put("amount", numPurchased);
      params.put("currency_id", currency);
      Action action = new Action(ActionType.REGISTER_VIRTUAL_GOODS_PURCHASE, params, listener);
      postAction(action);
   }

   /**
    * Submit an action for the REST API method: RejectFriend
    */
   @SuppressWarnings({"unused", "all"})
   public void rejectFriend(String userId, int platform, String friendKey, final ActionListener listener) {
      // Same three-key friend layout; REJECT_FRIEND is the type.
      Params params = new Params();
      params.put("account_id", userId);
      params.put("type", platform);
      params.put("fuse_id", friendKey);
      Action action = new Action(ActionType.REJECT_FRIEND, params, listener);
      postAction(action);
   }

   /**
    * Submit an action for the REST API method: RemoveFriend
    */
   @SuppressWarnings({"unused", "all"})
   public void removeFriend(String userId, int platform, String friendKey, final ActionListener listener) {
      // Same three-key friend layout; REMOVE_FRIEND is the type.
      Params params = new Params();
      params.put("account_id", userId);
      params.put("type", platform);
      params.put("fuse_id", friendKey);
      Action action = new Action(ActionType.REMOVE_FRIEND, params, listener);
      postAction(action);
   }

   /**
    * Submit an action for the REST API method: ReportResponseTime
    */
   @SuppressWarnings({"unused", "all"})
   public void reportResponseTime(int a, long t, float st, final ActionListener listener) {
      // Puts the three arguments under the keys a, t and st, which match their parameter names.
      Params params = new Params();
      params.put("a", a);
      params.put("t", t);
      params.put("st", st);
      Action action = new Action(ActionType.REGISTER_RESPONSE_TIME, params, listener);
      postAction(action);
   }

   /**
    * Submit an action for the REST API method: ResumeSession
    */
   public void resumeSession(Double lat, Double lon, Double ha, String need, final ActionListener listener) {
      // The location values follow startSession: each is omitted when null. need is always put.
      Params params = new Params();
      if (lat != null) {
         params.put("lat", lat);
      }
      if (lon != null) {
         params.put("lon", lon);
      }
      if (ha != null) {
         params.put("ha", ha);
      }
      params.put("need", need);
      Action action = new Action(ActionType.RESUME_SESSION, params, listener);
      postAction(action);
   }

   /**
    * Submit an action for the REST API method: SetGameData
    */
   public void sendGameData(int reqID, String userId, int userType, boolean isFriend, String key, JSONArray data, final ActionListener listener) {
      // Shares reqID, account_id, type, friend and fuse_object_key with getGameData. It differs in
      // sending the JSONArray as data_payload and in its type.
      Params params = new Params();
      params.put("reqID", reqID);
      params.put("account_id", userId);
      params.put("type", userType);
      params.put("friend", isFriend);
      params.put("fuse_object_key", key);
      params.put("data_payload", data);
      Action action = new Action(ActionType.SET_GAME_DATA, params, listener);
      postAction(action);
   }

   /**
    * Submit an action for the REST API method: GetGameData
    */
   public void getGameData(int reqID, String userId, int userType, boolean isFriend, String key, String keys, final ActionListener listener) {
      // Both a single key and a keys string are put with no null checks, so both keys are present
      // even when a caller fills only one.
      Params params = new Params();
      params.put("reqID", reqID);
      params.put("account_id", userId);
      params.put("type", userType);
      params.put("friend", isFriend);
      params.put("fuse_object_key", key);
      params.put("fuse_object_keys", keys);
      Action action = new Action(ActionType.GET_GAME_DATA, params, listener);
      postAction(action);
   }

   /**
    * Submit an action for the REST API method: RegisterResource
    */
   @SuppressWarnings({"unused", "all"})
   public void registerResource(final int type, int value, final ActionListener listener) {
      // Sends the resource type and value as two ints.
      Params params = new Params();
      params.put("type", type);
      params.put("value", value);
      Action action = new Action(ActionType.REGISTER_RESOURCE, params, listener);
      postAction(action);
   }

   /**
    * Submit an action for the REST API method: SuspendSession
    */
   public void suspendSession(final ActionListener listener) {
      // Empty Params like endSession, so only SUSPEND_SESSION distinguishes the request.
      Params params = new Params();
      Action action = new Action(ActionType.SUSPEND_SESSION, params, listener);
      postAction(action);
   }

   /**
    * Submit an action for the REST API method: GetUpdatedFriendslist
    */
   @SuppressWarnings({"unused", "all"})
   public void getUpdatedFriendsList(String userKey, int platform, final ActionListener listener) {
      // Sends only the account_id and type pair used by the friend methods, without fuse_id.
      Params params = new Params();
      params.put("account_id", userKey);
      params.put("type", platform);
      Action action = new Action(ActionType.GET_FRIENDS_LIST, params, listener);
      postAction(action);
   }

   /**
    * Submit an action for the REST API method: UserOptOut
    */
   @SuppressWarnings({"unused", "all"})
   public void registerUserOptOut(boolean opt, final ActionListener listener) {
      // Uses the same opt_out key that startSession sends, here as a request of its own.
      Params params = new Params();
      params.put("opt_out", opt);
      Action action = new Action(ActionType.USER_OPT_OUT, params, listener);
      postAction(action);
   }

   /**
    * Submit an action for the REST API method: SendPushUser
    */
   @SuppressWarnings({"unused", "all"})
   public void sendPushNotificationToFriend(
      String userId, int userType, String friendId, String message, final ActionListener listener) {
      // Adds fuse_id for the single target to the fields that sendPushNotificationToAllFriends
      // sends.
      Params params = new Params();
      params.put("account_id", userId);
      params.put("type", userType);
      params.put("fuse_id", friendId);
      params.put("message", message);
      Action action = new Action(ActionType.SEND_PUSH_USER, params, listener);
      postAction(action);
   }

   /**
    * Submit an action for the REST API method: fetch server UTC time
    */
   @SuppressWarnings({"unused", "all"})
   public void updateServerUTCTime(final ActionListener listener) {
      // Empty Params, and the method returns nothing, so any result can reach the caller only
      // through the listener or APIBase.
      Params params = new Params();
      Action action = new Action(ActionType.FETCH_SERVER_UTC_TIME, params, listener);
      postAction(action);
   }

   /**
    * Submit an action for the REST API method: VastDelete
    */
   @SuppressWarnings({"unused", "all"})
   public void registerVastDelete(
      String serveID, float currentCacheSize, float currentCacheLimit, float fileSize,
      long timestamp, final long downloadTimestamp, final long lastUpdatedTimestamp,
      boolean isCurrentlyDisplayed, int deleteReason, final ActionListener listener) {
      // Cache size, limit and file size are floats. The three long timestamps are sent as separate
      // keys, the displayed flag as video_displayed, and deleteReason as an int under reason.
      Params params = new Params();
      params.put("serve_id", serveID);
      params.put("current_cache_size", currentCacheSize);
      params.put("current_cache_limit", currentCacheLimit);
      params.put("file_size", fileSize);
      params.put("timestamp", timestamp);
      params.put("download_timestamp", downloadTimestamp);
      params.put("last_updated_timestamp", lastUpdatedTimestamp);
      params.put("video_displayed", isCurrentlyDisplayed);
      params.put("reason", deleteReason);

      Action action = new Action(ActionType.VAST_DELETE, params, listener);
      postAction(action);
   }

   /**
    * Submit an action for the REST API method: VastStatus
    */
   public void registerVastStatus(
      int ad_network, String downloadTimestamp, long downloadDuration, float fileSize, int vast_error,
      int httpStatusCode, String videoHostName, String videoPath, String campaign_id, String serve_id, final ActionListener listener) {
      // downloadTimestamp and campaign_id are Strings here, and vast_error is sent under error.
      // All ten values are put without null checks.
      Params params = new Params();
      params.put("ad_network", ad_network);
      params.put("download_timestamp", downloadTimestamp);
      params.put("download_duration", downloadDuration);
      params.put("file_size", fileSize);
      params.put("error", vast_error);
      params.put("http_status_code", httpStatusCode);
      params.put("video_host_name", videoHostName);
      params.put("video_path", videoPath);
      params.put("campaign_id", campaign_id);
      params.put("serve_id", serve_id);
      Action action = new Action(ActionType.VAST_STATUS, params, listener);
      postAction(action);
   }

   /**
    * This method is for "AdProviderInitFailed" REST api call
    */
   public void adapterInitFailed(
      final int adapterId, final String sdkVersion, final String adapterVersion, final String adapterClassName,
      final String adapterKeyMapJsonString, final String base64stackTrace, final long timestamp, final ActionListener listener) {
      // sdkVersion and the stack trace are optional and skipped when null. adapterVersion, class
      // name and keys are always put, and neither string is parsed or checked here.
      final Params params = new Params();
      params.put("ad_network", adapterId);
      if (sdkVersion != null) {
         params.put("sdk_version", sdkVersion);
      }
      params.put("adapter_version", adapterVersion);
      params.put("class_name", adapterClassName);
      params.put("keys", adapterKeyMapJsonString);
      if (base64stackTrace != null) {
         params.put("stack_trace", base64stackTrace);
      }
      params.put("timestamp", timestamp);

      final Action action = new Action(ActionType.NETWORK_PROVIDER_INIT_FAILED, params, listener);
      postAction(action);
   }

   /**
    * This method is for "Fill Rate Statistics" REST api call
    */
   public void reportFillRate(
      final int actionPerformed, final int result, final int zoneId, final String waterfallId,
      final String loadedProviders, final long timeFromLastRequestMS, final long timeFromSessionRequestMS,
      final long timeFromLastUserActionMS, final ActionListener listener) {

      // Sends three durations: t_action since the last request, t_session since the session
      // request, and t_load since the last user action. t_load is the key beyond the t_action and
      // t_session pair used by adDisplayed.
      final Params params = new Params();
      params.put("action_performed", actionPerformed);
      params.put("result", result);
      params.put("zone_id", zoneId);
      params.put("waterfall", waterfallId);
      params.put("loaded_providers", loadedProviders);
      params.put("t_action", timeFromLastRequestMS);
      params.put("t_session", timeFromSessionRequestMS);
      params.put("t_load", timeFromLastUserActionMS);

      final Action action = new Action(ActionType.AD_ZONE_FILL, params, listener);
      postAction(action);
   }

   /**
    * Submit an action for the REST API method: FuseAdNetworkBodyReceived
    */
   @SuppressWarnings({"unused", "all"})
   public void reportAdBodyReceived(
      final int adapterId, final String serveIds, final Integer campaignId, final long timeFromSessionRequestMS,
      final ActionListener listener) {
      // Only campaignId is optional. The adapter id, the serve id string and t_session are always
      // sent, and there is no timestamp key.
      final Params params = new Params();
      params.put("ad_network", adapterId);
      params.put("serve_id", serveIds);
      if (campaignId != null) {
         params.put("campaign_id", campaignId);
      }
      params.put("t_session", timeFromSessionRequestMS);
      final Action action = new Action(ActionType.FUSE_AD_NETWORK_BODY_RECEIVED, params, listener);
      postAction(action);
   }
}
