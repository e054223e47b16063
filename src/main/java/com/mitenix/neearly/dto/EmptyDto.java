/*
 * Declares no fields or methods, so instances carry no data.
 */
package com.mitenix.neearly.dto;

public class EmptyDto {
}
