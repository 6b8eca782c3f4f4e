/*
 * Splits the user-info part of an android Uri into a username and an optional password, and
 * compares and prints the pair again in user:password form.
 */
package com.rentavel.list.utils;

import android.net.Uri;

public class UriUserInfo {
    public final String username;
    public final String password;

    /**
     * Returns null when the Uri has no user info or the text holds more than one colon; "bob"
     * gives username bob with no password, "bob:pw" gives both, and "bob:" also gives no password
     * because split drops trailing empty strings.
     */
    public static UriUserInfo parse(Uri uri) {

        UriUserInfo info = null;
        String userInfo = uri.getUserInfo();

        if (userInfo != null) {
            final String[] userPass = userInfo.split(":");

            if (userPass.length == 1) {
                info = new UriUserInfo(userPass[0], null);
            } else if (userPass.length == 2) {
                info = new UriUserInfo(userPass[0], userPass[1]);
            }
        }

        return info;
    }

    public UriUserInfo(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public boolean equals(Object o) {
        boolean equals = false;

        if (o instanceof UriUserInfo) {
            final UriUserInfo other = (UriUserInfo) o;

            equals = other.username.equals(username);

            if (password != null) {
                equals &= password.equals(other.password);
            } else {
                equals &= password == other.password;
            }
        }

        return equals;
    }

    @Override
    public String toString() {
        return (password == null) ? username : String.valueOf(username) + ":"
                + password;
    }
}
