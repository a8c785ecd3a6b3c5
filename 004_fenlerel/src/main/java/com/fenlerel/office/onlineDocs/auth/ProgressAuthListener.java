package com.fenlerel.office.onlineDocs.auth;

/**
 * A sign-in listener that wants a progress dialog while the tokens are fetched.
 */
public interface ProgressAuthListener extends AuthListener
{
}
