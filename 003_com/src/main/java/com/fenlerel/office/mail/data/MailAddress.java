package com.fenlerel.office.mail.data;

/**
 * One entry of an address header. Either part may be null: an entry that could not be parsed has
 * only a name, a bare address has no name.
 */
public interface MailAddress
{
  CharSequence getName();

  CharSequence getAddress();
}
