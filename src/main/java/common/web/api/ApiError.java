/*
 * Holds an error code and message and can be passed in a Parcel, for example inside a Bundle or
 * Intent. writeToParcel and the Parcel constructor must use the same order: int first, then
 * string.
 */
package common.web.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Error answered by the web service (or the network): a code and a message.
 */
public class ApiError implements Parcelable {
    public final int code;
    public final String message;

    public ApiError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    protected ApiError(Parcel in) {
        code = in.readInt();
        // Reads in the same order that writeToParcel writes.
        message = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        // writeString also accepts a null message, and readString gives it back as null.
        dest.writeString(message);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "ApiError(" + code + ", " + message + ")";
    }

    /**
     * Parcelable requires this static CREATOR to rebuild objects from a Parcel.
     */
    public static final Creator<ApiError> CREATOR = new Creator<ApiError>() {
        @Override
        public ApiError createFromParcel(Parcel in) {
            return new ApiError(in);
        }

        @Override
        public ApiError[] newArray(int size) {
            return new ApiError[size];
        }
    };
}
