/* Stand-in for the Facebook SDK's FacebookException (not served from Maven Central). */
package com.facebook;

public class FacebookException extends RuntimeException {
}
