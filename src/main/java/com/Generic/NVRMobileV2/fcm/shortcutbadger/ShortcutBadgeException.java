package com.Generic.NVRMobileV2.fcm.shortcutbadger;

/**
 * Generic exception used through this library.
 */
public class ShortcutBadgeException extends Exception {

    /**
     * @param detailMessage a description of the exception.
     */
    public ShortcutBadgeException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * @param detailMessage a description of the exception.
     * @param throwable the cause of the exception.
     */
    public ShortcutBadgeException(String detailMessage, Exception throwable) {
        super(detailMessage, throwable);
    }
}
