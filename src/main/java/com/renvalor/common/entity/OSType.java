/*
 * A plain two-value enum with no fields or behaviour of its own.
 */
package com.renvalor.common.entity;

/**
 * The operating system of the machine an incident came from.
 */
public enum OSType {
    WINDOWS,
    UNIX
}
