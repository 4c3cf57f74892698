/*
 * Unchecked exception that carries only a message string.
 */
package com.callenor.live;

public class AppException extends RuntimeException {
    public AppException(String msg) { super(msg); }
}
