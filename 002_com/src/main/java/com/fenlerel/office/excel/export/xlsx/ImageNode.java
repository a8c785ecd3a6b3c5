/*
 * Image part node of type 14 whose content type and extension are taken from the text after the
 * last dot in its name.
 */
package com.fenlerel.office.excel.export.xlsx;

public class ImageNode extends PartNode
{
  private int imageIndex = -1;
  private String contentType = null;
  private String extension = null;

  protected ImageNode(String name, int imageIndex)
  {
    super(name, 14);
    this.imageIndex = imageIndex;
    parseExtension(name);
  }


  public int getImageIndex()
  {
    return imageIndex;
  }


  @Override
  public int getCategory()
  {
    return 2;
  }


  /**
   * Scans backward from the second-to-last character, so a trailing dot is ignored; for example
   * image1.png gives extension png and content type image/png, while a name without a dot leaves
   * both null.
   */
  private void parseExtension(String fname)
  {
    contentType = extension = null;

    if (fname == null) return;

    int len = fname.length();
    if (len < 2) return;

    for (int i = len - 2; i >= 0; --i)
    {
      if (fname.charAt(i) == '.')
      {
        String extension = fname.substring(i + 1);
        if (extension != null)
        {
          contentType = "image/" + extension;
          this.extension = extension;
        }
        break;
      }
    }
  }


  public String getContentType()
  {
    return contentType;
  }


  public String getExtension()
  {
    return extension;
  }

}
