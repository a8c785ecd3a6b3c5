package com.fenlerel.office.mail.viewer;

/**
 * Content-Type renderer used by {@link PartWalker}.
 */
public interface PartHandler
{
  /**
   * Priority of this handler over other candidates on the same depth level.
   */
  int getPriority();
}
