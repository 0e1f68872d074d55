// Stand-in for the cloud backend SDK (com.avos.avoscloud.AVException): a coded backend error.
package com.avos.avoscloud;

public class AVException extends Exception {
    private final int code;

    public AVException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() { return code; }
}
