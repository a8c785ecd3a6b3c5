package com.fenlerel.office.word.documentModel;

/**
 * Asks the user for the password of a protected document; null means the request was canceled.
 */
public interface PasswordProvider
{
    String requestPassword();
}
