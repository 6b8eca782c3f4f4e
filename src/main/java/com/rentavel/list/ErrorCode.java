/*
 * Status codes that an EntryList carries; zero, SUCCESS, is its default.
 */
package com.rentavel.list;

public interface ErrorCode {
	int SUCCESS = 0;
    int NOT_SUPPORTED_URI = 1;
    int NOT_LOGGED_IN = 2;
    int ILLEGAL_OPERATION = 3;
    int CONNECTION_FAILED = 4;
    int CONNECTION_TIMEOUT = 5;
    int MALFORMED_URL = 6;
    int NOT_A_DIRECTORY = 7;
}
