package com.fenlerel;

/**
 * Holds one value that a method hands back through its parameter, as RegistrationKeys.decodeKey
 * does for each field of a key.
 */
public class SelectionRequest {
    public int value;
}
