/*
 * Logs a user in through one of several account types and keeps the account the server returns as
 * the current session. Each public loginWith method rejects null arguments with BAD_DATA and a
 * null account ID. It then calls login with Gender.UNKNOWN and an empty string for any ID or token
 * its type lacks. Only a completed request whose account carries FuseError.NONE changes the stored
 * account. So the getters return null until the first successful login, and a later failed login
 * leaves the previous account in place.
 */
package com.peltabex.mediation.login;

import com.peltabex.mediation.FuseError;
import com.peltabex.mediation.FuseSDKListener;
import com.peltabex.mediation.api.API;
import com.peltabex.mediation.api.Action;
import com.peltabex.mediation.api.Response;
import com.peltabex.mediation.player.Gender;

public class LoginManager {
    /**
     * Shared by every getter; stays null until set by a successful login or by setLoggedInAccount.
     */
    private Account mLoggedInAccount = null;
    private final API mApi;
    private final FuseSDKListener mListener;

    public LoginManager(API api, FuseSDKListener listener) {
        mApi = api;
        mListener = listener;
    }

    public String getLoggedInFuseID() {
        if (mLoggedInAccount != null) {
            return mLoggedInAccount.fuseId;
        } else {
            return null;
        }
    }

    public String getOriginalAccountID() {
        if (mLoggedInAccount != null) {
            return mLoggedInAccount.accountId;
        } else {
            return null;
        }
    }

    public AccountType getOriginalAccountType() {
        if (mLoggedInAccount != null) {
            return mLoggedInAccount.accountType;
        } else {
            return null;
        }
    }

    public String getOriginalAccountAlias() {
        if (mLoggedInAccount != null) {
            return mLoggedInAccount.alias;
        } else {
            return null;
        }
    }

    public void loginWithFacebook(String facebookID, String alias, String token) {
        if(facebookID == null || alias == null || token == null) {
            mListener.accountLoginError(null, FuseError.BAD_DATA);

        } else {
            login(facebookID, alias, Gender.UNKNOWN, token, AccountType.FUSE_FACEBOOK);
        }
    }

    public void loginWithTwitter(String twitterID, String alias) {
        if(twitterID == null || alias == null) {
            mListener.accountLoginError(null, FuseError.BAD_DATA);

        } else {
            login(twitterID, alias, Gender.UNKNOWN, "", AccountType.FUSE_TWITTER);
        }
    }

    public void loginWithFuse(String fuseID, String alias) {
        if(fuseID == null || alias == null) {
            mListener.accountLoginError(null, FuseError.BAD_DATA);

        } else {
            login(fuseID, alias, Gender.UNKNOWN, "", AccountType.FUSE_USER);
        }
    }

    public void loginWithEmail(String email, String alias) {
        if(email == null || alias == null) {
            mListener.accountLoginError(null, FuseError.BAD_DATA);

        } else {
            login(email, alias, Gender.UNKNOWN, "", AccountType.FUSE_EMAIL);
        }
    }

    /**
     * The device account is registered with an empty login ID and an empty token.
     */
    public void loginWithDevice(String alias) {
        if(alias == null) {
            mListener.accountLoginError(null, FuseError.BAD_DATA);

        } else {
            login("", alias, Gender.UNKNOWN, "", AccountType.FUSE_DEVICE_ID);
        }
    }

    /**
     * The refresh token travels as the token with an empty login ID, unlike Facebook, which sends
     * both an ID and a token.
     */
    public void loginWithGooglePlay(String refreshToken, String alias) {
        if(refreshToken == null || alias == null) {
            mListener.accountLoginError(null, FuseError.BAD_DATA);

        } else {
            login("", alias, Gender.UNKNOWN, refreshToken, AccountType.FUSE_GOOGLE_PLAY);
        }
    }

    /**
     * Package-private, so callers outside this package go through the loginWith methods and their
     * null checks.
     */
    void login(String loginId, final String alias, Gender gender, String token, final AccountType accountType) {
        mApi.registerLoginID(loginId, accountType.value(), alias, gender.value(), token, new Action.ActionListener<LoginManager>(this) {
            @Override
            public void onActionRequestCompleted(LoginManager loginManager, Response response) {
                // A response without an account is reported as SERVER_ERROR. One with an account
                // but a non-NONE error code reports that code together with the account's ID.
                Account account = response.userAccount;
                if (account == null) {
                    mListener.accountLoginError(null, FuseError.SERVER_ERROR);
                } else if (account.errorCode == FuseError.NONE) {
                    // The alias from the request replaces the one on the returned account before
                    // it is stored, so getOriginalAccountAlias returns what the caller passed in.
                    account.setAlias(alias);
                    loginManager.setLoggedInAccount(account);
                    mListener.accountLoginComplete(account.accountType.value(), account.accountId);

                } else {
                    mListener.accountLoginError(account.accountId, account.errorCode);
                }
            }

            @Override
            public void onActionRequestFailed(LoginManager loginManager, FuseError error) {
                mListener.accountLoginError(null, error);
            }
        });
    }

    /**
     * Overwrites the session account without checks; passing null makes every getter return null
     * again.
     */
    public void setLoggedInAccount(Account account) {
        mLoggedInAccount = account;
    }

    public Account getAccount() {
        return mLoggedInAccount;
    }
}
