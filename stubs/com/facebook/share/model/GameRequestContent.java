/*
 * Stand-in for the Facebook SDK's GameRequestContent: a game request's message, title and recipients (ids joined
 * by commas).
 */
package com.facebook.share.model;

/**
 * Message and title are kept but, unlike in the SDK, no getter returns them.
 */
public final class GameRequestContent {
    private final String message;
    private final String to;
    private final String title;

    private GameRequestContent(String message, String to, String title) {
        this.message = message;
        this.to = to;
        this.title = title;
    }

    public String getTo() {
        return to;
    }

    public static final class Builder {
        private String message;
        private String to;
        private String title;

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setTo(String to) {
            this.to = to;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(message, to, title);
        }
    }
}
