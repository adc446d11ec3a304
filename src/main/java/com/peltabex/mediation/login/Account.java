/*
 * Holds the result of a login or friend operation: an account's identity, its error code, its
 * friend list and the ID that a friend action referred to. Each of the three constructors fills
 * the fields it does not take with empty strings, AccountType.NONE or an empty list. That lets
 * equals, hashCode and toString dereference those fields.
 */
package com.peltabex.mediation.login;

import com.peltabex.mediation.FuseError;
import com.peltabex.mediation.player.Player;

import java.util.ArrayList;
import java.util.HashSet;

public class Account {

    public String accountId;                //Platform account ID, e.g. Twitter ID or Facebook ID. Could also be email address
    public String alias;                    //this is still used by the LoginManager internally
    public FuseError errorCode;
    public ArrayList<Player> friends;
    public AccountType accountType;
    public String fuseId;
    public String friendActionFuseId;       //Fuse ID that a friend action result refers to

    public Account(String accountId, String fuseId, AccountType accountType, FuseError errorCode) {
        this.accountId = accountId;
        this.fuseId = fuseId;
        this.accountType = accountType;
        this.errorCode = errorCode;
        this.alias = "";

        friends = new ArrayList<>();
        friendActionFuseId = "";
    }

    /**
     * Builds the result of a single friend action, where only the target ID and the error matter.
     */
    public Account(String friendActionFuseId, FuseError errorCode) {
        this.friendActionFuseId = friendActionFuseId;
        this.errorCode = errorCode;

        this.accountId = "";
        this.alias = "";
        fuseId = "";
        accountType = AccountType.NONE;
        friends = new ArrayList<>();
    }

    /**
     * Stores the given list itself, not a copy, as the result of a friends-list request.
     */
    public Account(ArrayList<Player> friends, FuseError errorCode) {
        this.friends = friends;
        this.errorCode = errorCode;

        accountId = "";
        fuseId = "";
        accountType = AccountType.NONE;
        alias = "";
        friendActionFuseId = "";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        Account other = (Account) o;
        // Account types are matched by value(), and friends by containment in both directions, so
        // the lists [a, a, b] and [b, a] count as equal.
        boolean result = accountId.equals(other.accountId) &&
        alias.equals(other.alias) &&
        fuseId.equals(other.fuseId) &&
        accountType.value() == other.accountType.value() &&
        friends.containsAll(other.friends) &&
        other.friends.containsAll(friends) &&
        friendActionFuseId.equals(other.friendActionFuseId);

        // Error codes are compared with ==, while hashCode mixes in their value field.
        result = result && errorCode == other.errorCode;
        return result;
    }

    @Override
    public int hashCode() {
        int result = accountId.hashCode();
        result = 31 * result + alias.hashCode();
        result = 31 * result + fuseId.hashCode();
        result = 31 * result + accountType.value();
        result = 31 * result + errorCode.value;
        // Hashed as a set, to agree with equals, which ignores order and repeats.
        result = 31 * result + new HashSet<>(friends).hashCode();
        result = 31 * result + friendActionFuseId.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Account{" +
        "accountId='" + accountId + '\'' +
        ", alias='" + alias + '\'' +
        ", fuseId='" + fuseId + '\'' +
        ", accountType=" + accountType.value() +
        ", errorCode=" + errorCode.value +
        ", friends=" + friends.toString() +
        ", friendActionFuseId=" + friendActionFuseId +
        '}';
    }

    /**
     * LoginManager calls this after a successful login to replace whatever alias the server
     * returned with the one the caller supplied.
     */
    public void setAlias(String alias) {
        this.alias = alias;
    }
}
