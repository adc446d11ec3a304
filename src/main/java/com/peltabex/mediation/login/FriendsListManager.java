/*
 * Sends friend-list and friend-action requests for an account through the API and reports each
 * outcome to the shared FuseSDKListener. Every request method first checks its arguments and
 * reports INVALID_REQUEST at once when one is null. Otherwise it passes an Action.ActionListener
 * bound to this manager, whose callbacks turn the Response into one listener call. The only state
 * is the cached friend list, which is replaced when a list update succeeds and handed out as a
 * copy. The two notification methods drop null input silently and pass no listener, so nothing
 * reports their outcome.
 */
package com.peltabex.mediation.login;

import com.peltabex.mediation.FuseError;
import com.peltabex.mediation.FuseSDKListener;
import com.peltabex.mediation.api.API;
import com.peltabex.mediation.api.Action;
import com.peltabex.mediation.api.ActionType;
import com.peltabex.mediation.api.Response;
import com.peltabex.mediation.player.Player;

import java.util.ArrayList;

public class FriendsListManager {

    private final API mApi;
    private final FuseSDKListener mListener;
    /**
     * Null until a list update succeeds or setFriends is called, so getFriendsList returns null
     * before then.
     */
    private ArrayList<Player> mFriends;

    public FriendsListManager(API api, FuseSDKListener listener) {
        mApi = api;
        mListener = listener;
    }

    /**
     * Response handling is ordered. An error keyed by GET_FRIENDS_LIST wins even if friends came
     * back; otherwise a friend list is cached and reported; a response with neither is reported as
     * SERVER_ERROR. Errors under other action types are ignored.
     */
    public void updateFriendsList(Account account) {
        if(account == null) {
            mListener.friendsListError(FuseError.INVALID_REQUEST);
            return;
        }

        mApi.getUpdatedFriendsList(account.accountId, account.accountType.value(), new Action.ActionListener<FriendsListManager>(this) {
            @Override
            public void onActionRequestCompleted(FriendsListManager friendsListManager, Response response) {
                if (response.errors != null && response.errors.containsKey(ActionType.GET_FRIENDS_LIST)) {
                    FuseError error = response.errors.get(ActionType.GET_FRIENDS_LIST);
                    mListener.friendsListError(error);
                } else if (response.friends != null) {
                    // The list is stored before the listener is called, so the copy passed on and
                    // any later getFriendsList call both reflect the new friends.
                    friendsListManager.setFriends(response.friends);
                    mListener.friendsListUpdated(friendsListManager.getFriendsList());

                } else {
                    mListener.friendsListError(FuseError.SERVER_ERROR);
                }

            }

            @Override
            public void onActionRequestFailed(FriendsListManager friendsListManager, FuseError error) {
                mListener.friendsListError(error);
            }
        });
    }

    /**
     * Returns a new list so callers cannot add to or remove from the cache, though the Player
     * objects inside are shared with it.
     */
    public ArrayList<Player> getFriendsList() {
        if (mFriends != null) {
            return new ArrayList<>(mFriends);
        }
        return null;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show up in the cache.
     */
    public void setFriends(ArrayList<Player> friends) {
        mFriends = friends;
    }

    /**
     * The listener gets the ID back even when it is null, paired with INVALID_REQUEST.
     */
    public void addFriend(Account account, final String friendID) {
        if (account == null || friendID == null) {
            mListener.friendAdded(friendID, FuseError.INVALID_REQUEST);

        } else {
            mApi.addFriend(account.accountId, account.accountType.value(), friendID, new Action.ActionListener<FriendsListManager>(this) {
                @Override
                public void onActionRequestCompleted(FriendsListManager friendsListManager, Response response) {
                    // The response may hold errors for several IDs. Only the first whose fuseId
                    // equals the requested ID is reported. If none matches, or the list is null,
                    // the add counts as successful with FuseError.NONE; for example, errors for
                    // "x" alone, when adding "y", yield NONE.
                    if (response.friendActionErrors != null) {
                        for (FriendActionError friendActionError : response.friendActionErrors) {
                            if (friendActionError.fuseId.equals(friendID)) {
                                mListener.friendAdded(friendID, friendActionError.error);
                                return;
                            }
                        }
                    }

                    mListener.friendAdded(friendID, FuseError.NONE);
                }

                @Override
                public void onActionRequestFailed(FriendsListManager friendsListManager, FuseError error) {
                    // Request-level failures, as opposed to per-friend errors inside a completed
                    // response, are passed through unchanged.
                    mListener.friendAdded(friendID, error);
                }

            });
        }
    }

    /**
     * Follows the same pattern as addFriend: a per-friend error matching friendId is reported from
     * a completed response, otherwise NONE.
     */
    public void removeFriend(Account account, final String friendId) {
        if (account == null || friendId == null) {
            mListener.friendRemoved(friendId, FuseError.INVALID_REQUEST);

        } else {
            mApi.removeFriend(account.accountId, account.accountType.value(), friendId, new Action.ActionListener<FriendsListManager>(this) {
                @Override
                public void onActionRequestCompleted(FriendsListManager friendsListManager, Response response) {
                    if (response.friendActionErrors != null) {
                        for (FriendActionError friendActionError : response.friendActionErrors) {
                            if (friendActionError.fuseId.equals(friendId)) {
                                mListener.friendRemoved(friendId, friendActionError.error);
                                return;
                            }
                        }
                    }

                    mListener.friendRemoved(friendId, FuseError.NONE);
                }

                @Override
                public void onActionRequestFailed(FriendsListManager friendsListManager, FuseError error) {
                    mListener.friendRemoved(friendId, error);
                }

            });
        }
    }

    /**
     * Uses the same matching as addFriend and reports through friendAccepted.
     */
    public void acceptFriend(Account account, final String friendId) {
        if (account == null || friendId == null) {
            mListener.friendAccepted(friendId, FuseError.INVALID_REQUEST);
        } else {
            mApi.acceptFriend(account.accountId, account.accountType.value(), friendId, new Action.ActionListener<FriendsListManager>(this) {
                @Override
                public void onActionRequestCompleted(FriendsListManager friendsListManager, Response response) {
                    if (response.friendActionErrors != null) {
                        for (FriendActionError friendActionError : response.friendActionErrors) {
                            if (friendActionError.fuseId.equals(friendId)) {
                                mListener.friendAccepted(friendId, friendActionError.error);
                                return;
                            }
                        }
                    }

                    mListener.friendAccepted(friendId, FuseError.NONE);
                }

                @Override
                public void onActionRequestFailed(FriendsListManager friendsListManager, FuseError error) {
                    mListener.friendAccepted(friendId, error);
                }

            });
        }
    }

    /**
     * Uses the same matching as addFriend and reports through friendRejected.
     */
    public void rejectFriend(Account account, final String friendId) {
        if (account == null || friendId == null) {
            mListener.friendRejected(friendId, FuseError.INVALID_REQUEST);

        } else {
            mApi.rejectFriend(account.accountId, account.accountType.value(), friendId, new Action.ActionListener<FriendsListManager>(this) {
                @Override
                public void onActionRequestCompleted(FriendsListManager friendsListManager, Response response) {
                    if (response.friendActionErrors != null) {
                        for(FriendActionError friendActionError : response.friendActionErrors) {
                            if (friendActionError.fuseId.equals(friendId)) {
                                mListener.friendRejected(friendId, friendActionError.error);
                                return;
                            }
                        }
                    }

                    mListener.friendRejected(friendId, FuseError.NONE);
                }

                @Override
                public void onActionRequestFailed(FriendsListManager friendsListManager, FuseError error) {
                    mListener.friendRejected(friendId, error);
                }

            });
        }
    }

    /**
     * Here the ID matched against each FriendActionError is the target fuseID passed in, and the
     * result is reported through friendsMigrated.
     */
    public void migrateFriends(Account account, final String fuseID) {
        if (account == null || fuseID == null) {
            mListener.friendsMigrated(fuseID, FuseError.INVALID_REQUEST);

        } else {
            mApi.migrateFriends(account.accountId, account.accountType.value(), fuseID, new Action.ActionListener<FriendsListManager>(this) {
                @Override
                public void onActionRequestCompleted(FriendsListManager friendsListManager, Response response) {
                    if (response.friendActionErrors != null) {
                        for (FriendActionError friendActionError : response.friendActionErrors) {
                            if (friendActionError.fuseId.equals(fuseID)) {
                                mListener.friendsMigrated(fuseID, friendActionError.error);
                                return;
                            }
                        }
                    }

                    mListener.friendsMigrated(fuseID, FuseError.NONE);
                }

                @Override
                public void onActionRequestFailed(FriendsListManager friendsListManager, FuseError error) {
                    mListener.friendsMigrated(fuseID, error);
                }

            });
        }
    }

    /**
     * With a null argument nothing is sent and no callback fires. Otherwise the request goes out
     * with a null listener, so its result is never reported.
     */
    public void sendNotificationToFriend(Account account, String friendId, String message) {
        if (account == null || friendId == null || message == null) {
            // Can not send notification to friend because one of the items passed to this function are null;

        } else {
            mApi.sendPushNotificationToFriend(account.accountId, account.accountType.value(), friendId, message, null);
        }
    }

    /**
     * Works like sendNotificationToFriend but targets every friend of the account, so no friend ID
     * is needed.
     */
    public void sendNotificationToAllFriends(Account account, String message) {
        if (account == null || message == null) {
            // Can not send notification to all friends because one of the items passed to this function are null;

        } else {
            mApi.sendPushNotificationToAllFriends(account.accountId, account.accountType.value(), message, null);
        }
    }

}
