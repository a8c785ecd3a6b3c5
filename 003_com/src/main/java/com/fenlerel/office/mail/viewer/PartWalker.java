package com.fenlerel.office.mail.viewer;

import com.fenlerel.office.mail.data.MailAttachment;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Traverses the message body tree, rendering the relevant parts.
 */
public abstract class PartWalker<T extends PartHandler>
{
  private int minPriority;
  private int maxPriority;
  private Map<String, T> bodyHandlers;

  /**
   * Uses Content-ID to select which part to render, defaulting to the first one.
   * @param contentId part's Content-ID
   * @param children sub-parts subject to selection
   * @throws IOException
   */
  private void selectRelatedPart(String contentId, List<MailAttachment> children) throws IOException
  {
    // A null or empty list renders nothing.
    if (children == null || children.size() <= 0)
      return;

    MailAttachment root = null;

    if (contentId != null)
    {
      for (MailAttachment attachment : children)
      {
        if (contentId.equals(attachment.getContentId()))
        {
          root = attachment;
          break;
        }
      }
    }

    // With no start id, or no child matching it, the first child is rendered.
    if (root == null)
      root = children.get(0);

    visitPart(root);
  }

  /**
   * If the part is attachment, fallback action is executed. Otherwise,
   * recursively visits sub-parts. Parts for which a handler exists are actually rendered.
   * @param part part to display
   * @throws IOException
   */
  private void visitPart(MailAttachment part) throws IOException
  {
    String type = part.getType();

    // The attachment check comes before the type check, so a multipart marked as an attachment
    // shows a fallback and is not walked.
    if (part.isAttachment())
    {
      renderFallback(part);
    }
    else if (type.startsWith("multipart"))
    {
      List<MailAttachment> children = part.getChildren();
      if (type.equals("multipart/alternative"))
        visitAlternative(children);
      else if (type.equals("multipart/related"))
        selectRelatedPart(part.getStartId(), children);
      else
      {
        for (MailAttachment child : children)
          visitPart(child);
      }
    }
    else
    {
      T bodyHandler = bodyHandlers.get(type);
      if (bodyHandler == null)
      {
        // If we can't render the primary part, or inline parts, show a fallback
        // context for this attachment
        renderFallback(part);
      }
      else
      {
        InputStream content = part.openStream();

        try
        {
          renderPart(part, content, bodyHandler);
        }
        finally
        {
          // Close errors are swallowed so they cannot hide an exception from renderPart.
          try
          {
            content.close();
          }
          catch (Throwable ignore)
          {
          }
        }
      }
    }
  }

  /**
   * Computes a priority value for the specified part. Higher values are better.
   * Attachments rate {@link #maxPriority}, parts without a handler rate
   * {@link #minPriority}.
   * @param part selection subject
   * @return priority
   */
  private int computePriority(MailAttachment part)
  {
    // An alternative rates as its best child, and any other multipart rates as its worst child.
    // Each loop stops early once it reaches the bound.
    String type = part.getType();
    int result;

    if (type.startsWith("multipart"))
    {
      List<MailAttachment> children = part.getChildren();
      result = maxPriority;

      if (type.equals("multipart/alternative"))
      {
        // An empty alternative rates a fixed 2, whatever minPriority and maxPriority are.
        if (children.size() <= 0)
          result = 2;
        else
        {
          // Starts at 0, not minPriority, so when every option rates below zero the result is 0.
          result = 0;
          for (MailAttachment option : children)
          {
            int sub = computePriority(option);
            if (result < sub)
            {
              result = sub;
              if (result == maxPriority)
                break;
            }
          }
        }
      }
      else
      {
        // An empty non-alternative multipart keeps maxPriority.
        for (MailAttachment option : children)
        {
          int sub = computePriority(option);
          if (result > sub)
          {
            result = sub;
            if (result == minPriority)
              break;
          }
        }
      }
    }
    else if (part.isAttachment())
      result = maxPriority;
    else
    {
      T bodyHandler = bodyHandlers.get(type);

      if (bodyHandler == null)
        result = minPriority;
      else
        result = bodyHandler.getPriority();
    }

    return result;
  }

  /**
   * Finds and displays the preferred part of a alternative multipart.
   * @param alternative alternative sub-parts
   * @throws IOException
   */
  private void visitAlternative(List<MailAttachment> alternative) throws IOException
  {
    MailAttachment root = null;
    int selected = minPriority;
    // Walks from last to first, and only a strictly higher priority replaces the choice, so ties
    // go to the later part. Ratings [5, 5] select the second part.
    for (int n = alternative.size(); n > 0; --n)
    {
      MailAttachment option = alternative.get(n - 1);
      int priority = computePriority(option);
      if (selected < priority)
      {
        selected = priority;
        root = option;
        if (selected == maxPriority)
          break;
      }
    }

    // When no option beats minPriority, the last option is rendered.
    if (root == null && alternative.size() > 0)
      root = alternative.get(alternative.size() - 1);

    if (root != null)
      visitPart(root);
  }

  /**
   * Begins walking through the message tree.
   * @param root root part
   * @param minPriority priority value for parts which cannot be rendered
   * @param maxPriority priority value for attachments
   * @param bodyHandlers handlers keyed by Content-Type
   * @throws IOException
   */
  protected void walk(MailAttachment root, int minPriority, int maxPriority,
                    Map<String, T> bodyHandlers) throws IOException
  {
    assert minPriority < maxPriority;
    this.minPriority = minPriority;
    this.maxPriority = maxPriority;
    this.bodyHandlers = bodyHandlers;

    visitPart(root);

    // Not cleared if visitPart throws. The map is kept until the next walk.
    this.bodyHandlers = null;
  }

  /**
   * Used to indicate a part that cannot be rendered and should fall back to an
   * alternative representation.
   * @param part item which failed to render
   * @throws IOException
   */
  protected abstract void renderFallback(MailAttachment part) throws IOException;

  /**
   * Renders the content of the specified part.
   * @param part part to render
   * @param content opened content stream of the part
   * @param body handler registered for the part's Content-Type
   * @throws IOException
   */
  protected abstract void renderPart(MailAttachment part, InputStream content, T body) throws IOException;
}
