/*
 * Plain holder of an error text, message and integer status.
 */
package com.mitenix.neearly.dto;

public class ApiError {

    public String error;
    public String message;
    public int status;

}
