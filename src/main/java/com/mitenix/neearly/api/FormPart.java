/*
 * Text part for MultipartRequest: the value of its Content-Type line and the string written as its
 * content.
 */
package com.mitenix.neearly.api;

public final class FormPart {
    public String contentType;
    public String content;
}
