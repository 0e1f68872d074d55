// Stand-in for the Weibo SDK (share and sign-in service): its error.
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
}
