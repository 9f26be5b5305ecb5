/*
 * Outcome of checking a reply; each failure holds its message's string resource id, and OK holds
 * -1 instead.
 */
package it.daltevio.tenebra1.remote;

import it.daltevio.tenebra2.R;

public enum ResponseStatus {

    OK(-1),
    INVALID_HASH(R.string.rem_invalidHash),
    INVALID_TIMESTAMP(R.string.rem_invalidTimestamp),
    INVALID_JSON(R.string.rem_invalidJson);

    private int messageId;

    ResponseStatus(int messageId) {
        this.messageId = messageId;
    }

    public int getMessageId() {
        return this.messageId;
    }
}
