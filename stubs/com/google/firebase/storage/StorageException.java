// Stand-in for Firebase Storage's com.google.firebase.storage.StorageException.
package com.google.firebase.storage;

import com.google.firebase.FirebaseException;

public class StorageException extends FirebaseException {
    public static final int ERROR_UNKNOWN = -13000;
    public static final int ERROR_OBJECT_NOT_FOUND = -13010;
    public static final int ERROR_BUCKET_NOT_FOUND = -13011;
    public static final int ERROR_PROJECT_NOT_FOUND = -13012;
    public static final int ERROR_QUOTA_EXCEEDED = -13013;
    public static final int ERROR_NOT_AUTHENTICATED = -13020;
    public static final int ERROR_NOT_AUTHORIZED = -13021;
    public static final int ERROR_RETRY_LIMIT_EXCEEDED = -13030;
    public static final int ERROR_INVALID_CHECKSUM = -13031;
    public static final int ERROR_CANCELED = -13040;

    private final int errorCode;
    private final int httpResultCode;

    StorageException(int errorCode, int httpResultCode, Throwable cause) {
        super(messageFor(errorCode), cause);
        this.errorCode = errorCode;
        this.httpResultCode = httpResultCode;
    }

    /**
     * Codes other than these four get the generic message, where the real class has its own
     * message for each code, such as bucket or project not found.
     */
    private static String messageFor(int errorCode) {
        switch (errorCode) {
            case ERROR_OBJECT_NOT_FOUND:
                return "Object does not exist at location.";
            case ERROR_RETRY_LIMIT_EXCEEDED:
                return "The operation retry limit has been exceeded.";
            case ERROR_NOT_AUTHORIZED:
                return "User does not have permission to access this object.";
            case ERROR_CANCELED:
                return "The operation was cancelled.";
            default:
                return "An unknown error occurred, please check the HTTP result code and inner exception for server response.";
        }
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getHttpResultCode() {
        return httpResultCode;
    }

}
