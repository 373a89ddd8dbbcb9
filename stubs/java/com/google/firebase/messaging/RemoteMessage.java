// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging): not Google's library. A
// push message: data pairs, sender, id and an optional notification.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data;
    private final String to;
    private final String from;
    private final String messageId;
    private final Notification notification;

    private RemoteMessage(Builder builder) {
        data = Collections.unmodifiableMap(new HashMap<>(builder.data));
        to = builder.to;
        from = builder.from;
        messageId = builder.messageId;
        notification = builder.notification;
    }

    public Map<String, String> getData() {
        return data;
    }

    public String getTo() {
        return to;
    }

    public String getFrom() {
        return from;
    }

    public String getMessageId() {
        return messageId;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;
        private final String tag;

        private Notification(String title, String body, String tag) {
            this.title = title;
            this.body = body;
            this.tag = tag;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public String getTag() {
            return tag;
        }
    }

    public static class Builder {
        private final Map<String, String> data = new HashMap<>();
        private final String to;
        private String from;
        private String messageId;
        private Notification notification;

        public Builder(String to) {
            this.to = to;
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public Builder setData(Map<String, String> data) {
            this.data.clear();
            this.data.putAll(data);
            return this;
        }

        public Builder setMessageId(String messageId) {
            this.messageId = messageId;
            return this;
        }

        /** Test hook (not in Google's API): the sender, e.g. "/topics/news", that getFrom gives. */
        public Builder setFrom(String from) {
            this.from = from;
            return this;
        }

        /** Test hook (not in Google's API): a notification payload, as a message from the console has. */
        public Builder setNotification(String title, String body) {
            return setNotification(title, body, null);
        }

        /** Test hook (not in Google's API): a notification payload with the tag that getTag gives. */
        public Builder setNotification(String title, String body, String tag) {
            this.notification = new Notification(title, body, tag);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(this);
        }
    }
}
