/*
 * A checked exception with a message and an optional cause, passed by ImageLoader to
 * ImageListener.onErrorResponse.
 */
package com.torbedor.iReader.cache.base;

/** Why an image load failed (missing URL, network error, undecodable data). */
public class ErrorVolley extends Exception {

    public ErrorVolley(String message) {
        super(message);
    }

    public ErrorVolley(String message, Throwable cause) {
        super(message, cause);
    }
}
