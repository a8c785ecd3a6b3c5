/*
 * Callbacks that inline element handlers raise while parsing, covering breaks, soft hyphens,
 * comment and annotation references, drawings, note references and simple flags.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.word.documentModel.graphics.DrawingLayout;

public abstract interface InlineContentListener
{
  public abstract void setIntProperty(String name, int value);
  
  public abstract void setBoolFlag(String name, boolean value);
  
  public abstract void setOtherBoolFlag(String name, boolean value);
  
  public abstract void onCommentReference(String id);
  
  public abstract void addDrawing(DrawingLayout drawing);
  
  public abstract void onAnnotationRef();
  
  public abstract void onPageBreak();
  
  /**
   * LineBreakHandler calls this for a br that has no type or has type textWrapping.
   */
  public abstract void onLineBreak();
  
  public abstract void onSoftHyphen();
  
  public abstract void onColumnBreak();
  
  public abstract void onFootnoteRef();
  
  public abstract void onEndnoteRef();
}
