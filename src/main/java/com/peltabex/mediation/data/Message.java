/*
 * Holds one message as an immutable value built from a string map. createFromValues returns null
 * when the map lacks a usable id or any of the six text fields. shouldBeShown decides display from
 * shown and skipped counts that the caller supplies. The two key methods build per-id names under
 * which such counts can be stored. equals and hashCode both cover all thirteen fields.
 */
package com.peltabex.mediation.data;

import com.peltabex.mediation.util.HashMapCaster;
import com.peltabex.mediation.util.StringUtil;

import java.util.HashMap;
import java.util.Objects;

public class Message {

    public final int id;
    public final boolean sticky;
    /**
     * Minimum skipped count required before a non-sticky message may be shown; see shouldBeShown.
     */
    public final int showOnView;
    public final boolean isUrl;
    public final boolean mandatory;
    public final boolean upgrade;
    /**
     * Upper bound on the shown count for a non-sticky message; once timesShown reaches it,
     * shouldBeShown returns false.
     */
    public final int maxViews;

    public final String title;
    public final String body;
    public final String cancelTitle;
    public final String action;
    public final String actionTitle;
    public final String okTitle;

    public Message(int id, boolean sticky, int showOnView, boolean isUrl, boolean mandatory, boolean upgrade, int maxViews, String title, String body, String cancelTitle, String action,
                   String actionTitle, String okTitle) {
        this.id = id;
        this.sticky = sticky;
        this.showOnView = showOnView;
        this.isUrl = isUrl;
        this.mandatory = mandatory;
        this.upgrade = upgrade;
        this.maxViews = maxViews;
        this.title = title;
        this.body = body;
        this.cancelTitle = cancelTitle;
        this.action = action;
        this.actionTitle = actionTitle;
        this.okTitle = okTitle;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("Message{");
        sb.append("id=").append(id);
        sb.append(", sticky=").append(sticky);
        sb.append(", showOnView=").append(showOnView);
        sb.append(", isUrl=").append(isUrl);
        sb.append(", mandatory=").append(mandatory);
        sb.append(", upgrade=").append(upgrade);
        sb.append(", maxViews=").append(maxViews);
        sb.append(", title='").append(title).append('\'');
        sb.append(", body='").append(body).append('\'');
        sb.append(", cancelTitle='").append(cancelTitle).append('\'');
        sb.append(", action='").append(action).append('\'');
        sb.append(", actionTitle='").append(actionTitle).append('\'');
        sb.append(", okTitle='").append(okTitle).append('\'');
        sb.append('}');
        return sb.toString();
    }

    public int getID() {
        return id;
    }

    /**
     * The key is unique per id, e.g. id 7 gives MESSAGE_SHOWN_COUNT_7; getSkippedCountKey follows
     * the same pattern.
     */
    public String getShownCountKey() {
        return "MESSAGE_SHOWN_COUNT_" + id;
    }

    public String getSkippedCountKey() {
        return "MESSAGE_SKIPPED_COUNT_" + id;
    }

    /**
     * Checks the message validity.
     * If the input data is invalid, null will be returned, which means the message will not be shown at all.
     *
     * @param values the raw message values
     * @return the message, or null if the values are invalid
     */
    public static Message createFromValues(HashMap<String, String> values) {
        final HashMapCaster map = new HashMapCaster(values);
        // A missing id defaults to -1, which then fails the id >= 0 check below, so the method
        // returns null.
        int id = map.getInt("id", -1);
        String title = map.get("title");
        String body = map.get("body");
        String cancelTitle = map.get("cancel_title");
        String action = map.get("action");
        String actionTitle = map.get("action_title");
        String okTitle = map.get("ok_title");

        // An id of 0 is accepted, but an empty text field is treated the same as a missing one.
        if (id >= 0
                && !StringUtil.isNullOrEmpty(title)
                && !StringUtil.isNullOrEmpty(body)
                && !StringUtil.isNullOrEmpty(cancelTitle)
                && !StringUtil.isNullOrEmpty(action)
                && !StringUtil.isNullOrEmpty(actionTitle)
                && !StringUtil.isNullOrEmpty(okTitle)
                ) {
            // The flags and counters are read without validation, so only the id and text fields
            // decide whether a message exists.
            return new Message(
                    id,
                    map.getBool("sticky"),
                    map.getInt("show_on_view"),
                    map.getBool("is_url"),
                    map.getBool("mandatory"),
                    map.getBool("upgrade"),
                    map.getInt("max_views"),
                    title, body, cancelTitle, action, actionTitle, okTitle
            );
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Message message = (Message) o;

        if (id != message.id) return false;
        if (sticky != message.sticky) return false;
        if (showOnView != message.showOnView) return false;
        if (isUrl != message.isUrl) return false;
        if (mandatory != message.mandatory) return false;
        if (upgrade != message.upgrade) return false;
        if (maxViews != message.maxViews) return false;
        // Strings are compared by value; instances from createFromValues always carry non-empty
        // text here.
        if (!title.equals(message.title)) return false;
        if (!body.equals(message.body)) return false;
        if (!cancelTitle.equals(message.cancelTitle)) return false;
        if (!action.equals(message.action)) return false;
        if (!actionTitle.equals(message.actionTitle)) return false;
        return okTitle.equals(message.okTitle);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal messages produce equal hashes.
        return Objects.hash(id, sticky, showOnView, isUrl, mandatory, upgrade, maxViews, title, body, cancelTitle, action, actionTitle, okTitle);
    }

    /**
     * For example, with showOnView 3 and maxViews 2, skipped 2 gives false, skipped 3 with shown 1
     * gives true, and shown 2 gives false. When maxViews is 0, a non-sticky message with a
     * non-negative shown count is never shown.
     */
    public boolean shouldBeShown(int timesShown, int timesSkipped) {
        // a sticky message will be shown every time
        if (sticky) {
            return true;
        }
        // the skipped view times should be at least the requirement
        if (timesSkipped < showOnView) {
            return false;
        }
        // This check runs only after the skip requirement is met, so both limits must pass.
        if (timesShown >= maxViews) {
            return false;
        }

        return true;
    }
}
