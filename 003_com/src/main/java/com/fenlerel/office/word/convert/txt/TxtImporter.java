/*
 * Imports a plain-text file into the document model. It picks a charset (given or detected),
 * decodes the file in 8192-byte chunks and passes each character through processChar. Line breaks
 * close paragraphs. Other characters gather in charBuffer and reach the document writer in runs of
 * at most 8192 characters. Each paragraph it closes gets the "Plain Text" style, which
 * importDocument also makes the default paragraph style once reading ends.
 */
package com.fenlerel.office.word.convert.txt;

import com.fenlerel.office.util.EncodingDetector;
import com.fenlerel.office.word.convert.ImportCanceledException;
import com.fenlerel.office.word.convert.ImporterBase;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.DocumentWriter;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.ParagraphProperties;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

public class TxtImporter extends ImporterBase
{
  private static final long serialVersionUID = 1;
  protected transient RandomAccessFile inputFile;
  private transient CharBuffer       charBuffer = CharBuffer.allocate(8192);
  private transient char             lastChar;
  private transient DocumentWriter      builder;
  /**
   * True right after a paragraph is closed and false once any character is appended.
   * importDocument uses it to close trailing text that has no final line break.
   */
  private transient boolean          paragraphEnded;
  private transient IntProperty      plainTextProperty;
  private String _charset;

  public TxtImporter(String charset)
  {
    _charset = charset;
  }

  private void endParagraph()
  {
    flushBuffer();
    builder.appendText("\n");
    builder.endParagraph();
    ParagraphProperties pp = new ParagraphProperties();
    // Slot 0 of the paragraph properties carries the Plain Text style index that importDocument
    // looked up.
    pp.setProperty(0, plainTextProperty);
    builder.setParagraphProperties(pp);
    builder.endRun();
    paragraphEnded = true;
  }

  private void processBuffer(CharBuffer buffer)
  {
    int bufferLimit = buffer.limit();
    for (int i = 0; i < bufferLimit; ++i)
    {
      char c = buffer.get();
      processChar(c);
    }
  }

  // "\r\n" ends a single paragraph; NUL characters are dropped
  protected void processChar(char c)
  {
    // lastChar starts as 0, so a leading "\n" still ends a paragraph. For example, "a\n\nb" gives
    // the paragraph "a", then an empty one, then "b".
    if (c == '\r')
      endParagraph();
    else if (c == '\n')
    {
      if (lastChar != '\r')
        endParagraph();
    }
    else if (c != 0)
      appendChar(c);

    lastChar = c;
  }

  private void readWithCharset() throws ImportCanceledException, IOException
  {
    if (inputFile.length() == 0)
      return;
    EncodingDetector.DetectionResult ds = new EncodingDetector.DetectionResult();
    EncodingDetector.detect(inputFile, ds, true);
    if ((_charset == null) || (_charset.length() == 0))
      _charset = ds.detectedCharset;
    else
      _charset = EncodingDetector.normalizeCharset(_charset);
    Charset charset = Charset.forName(_charset);
    CharsetDecoder decoder = charset.newDecoder();
    decoder = charset.newDecoder();
    // Bytes that cannot be decoded become replacement characters, so the import continues instead
    // of throwing.
    decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
    decoder.onMalformedInput(CodingErrorAction.REPLACE);
    CharBuffer decodeBuff = CharBuffer.allocate(8192);
    ByteBuffer bytesBuff =  ByteBuffer.allocateDirect(8192);
    int removeBOM = 0;
    if (ds.detectedCharset != null)
    {
      // If selected UTF-16 then keep the bom, since the UTF-16 decoder takes the byte order from it
      if ("UTF-16".equalsIgnoreCase(_charset))
        removeBOM = 0;
      else
        removeBOM = ds.detectedCharset.equalsIgnoreCase(_charset) ? ds.bomLength : 0;
    }

    // The BOM is skipped only when the chosen charset is the one detected. For example, with a
    // bomLength of 3, reading starts at byte 3.
    inputFile.seek(removeBOM);
    ReadableByteChannel inputChannel = inputFile.getChannel();
    try
    {
      decoder.reset();
      while (true)
      {
        int numOfBytesRead;
        long size;
        long fptr;

        numOfBytesRead = inputChannel.read(bytesBuff);
        if (numOfBytesRead == -1)
          break;
        bytesBuff.flip();
        // Decoding with endOfInput false can leave bytes in bytesBuff: either a split multibyte
        // sequence or bytes that did not fit in decodeBuff. compact moves these bytes to the
        // front, so the next read appends after them.
        decoder.decode(bytesBuff, decodeBuff, false);
        decodeBuff.flip();
        processBuffer(decodeBuff);
        decodeBuff.clear();
        bytesBuff.compact();
        // The channel shares its position with inputFile, so fptr counts the bytes read so far.
        // size is non-zero because of the early return for empty files. For example, 4096 of 16384
        // bytes gives 250.
        fptr = inputFile.getFilePointer();
        size = inputFile.length();
        int progress = (int) (1000L * fptr / size);
        setProgress(progress);
        checkCanceled();
      }

      bytesBuff.flip();
      // The final decode with endOfInput true turns leftover incomplete bytes into replacement
      // characters. flush then emits anything a stateful decoder still holds.
      decoder.decode(bytesBuff, decodeBuff, true);
      decoder.flush(decodeBuff);
      decodeBuff.flip();
      processBuffer(decodeBuff);
      flushBuffer();
    }
    finally
    {
      inputChannel.close();
    }
  }

  protected void flushBuffer()
  {
    charBuffer.flip();
    // After flip, the limit equals the number of pending characters, so nothing is appended when
    // none are pending. clear readies the buffer for more puts.
    if (charBuffer.limit() > 0)
      builder.appendText(charBuffer);
    charBuffer.clear();
  }

  public String getCharset()
  {
    return _charset;
  }

  protected void appendChar(char c)
  {
    charBuffer.put(c);
    paragraphEnded = false;
    if (charBuffer.position() == charBuffer.limit())
      flushBuffer();
  }

  @Override
  public void dispose() throws IOException
  {
    inputFile.close();
    inputFile = null;
    charBuffer = null;
    builder = null;
    super.dispose();
  }

  @Override
  public int getImportType()
  {
    return 2;
  }

  @Override
  public void prepareImport(File file, DocumentModel documentModel)
  {
  }

  @Override
  protected boolean needsPageLayout()
  {
    return false;
  }

  @Override
  protected void importDocument() throws ImportCanceledException, IOException
  {
    inputFile = new RandomAccessFile(sourceFile, "r");
    _document.beginImport();
    _document.initDefaultStyles();
    int plainTextStyleIndex = _document.findStyleId("Plain Text");
    assert plainTextStyleIndex != -1;
    plainTextProperty = IntProperty.create(plainTextStyleIndex);
    builder = _document.getMainSink();
    builder.setBatchMode(true);
    readWithCharset();
    // Closes the last paragraph when the text does not end in a line break. An empty file
    // therefore still yields one empty paragraph.
    if (!paragraphEnded)
      endParagraph();
    builder.endRun();
    builder.closeTextInfo();
    _document.setDefaultParagraphStyle(plainTextStyleIndex);
    _document.setModified(false);
  }
}
