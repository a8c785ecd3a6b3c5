/*
 * Opens an OpenDocument spreadsheet archive and parses its parts into a workbook in a fixed order.
 * openDocument must run first to create the archive and keep the password, temp files and
 * callback; load then parses the manifest when no password is given, followed by settings, styles
 * and content, and finally builds each embedded chart and adds it to its sheet. The styles and
 * content parsers share one StyleSheet, and the settings, styles and content parsers report
 * progress through this object's position, which is forwarded to the load task.
 */
package com.fenlerel.office.excel.ods;

import android.util.Log;

import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.exceptions.PasswordInvalidException;
import com.fenlerel.office.excel.shapes.ChartDrawable;
import com.fenlerel.office.excel.shapes.ShapeController;
import com.fenlerel.office.excel.xlsx.Positionable;
import com.fenlerel.office.odf.crypto.ManifestDecryptor;
import com.fenlerel.office.odf.styles.StyleSheet;
import com.fenlerel.tempFiles.TempFileManager2;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.at;
import org.apache.poi.hssf.usermodel.l;

/**
 * Loads an OpenDocument spreadsheet archive into a workbook.
 */
public class OdsLoader implements Positionable {

  /**
   * Maps ODF namespace URIs to numeric ids.
   */
  public static final Map<String, Integer> NAMESPACE_IDS =
      new HashMap<String, Integer>();

  static {
    // Ids step down by 100 per namespace; -1100 and -1300 are not assigned here.
    NAMESPACE_IDS.put("urn:oasis:names:tc:opendocument:xmlns:office:1.0",
                      -100);
    NAMESPACE_IDS.put("urn:oasis:names:tc:opendocument:xmlns:style:1.0", -200);
    NAMESPACE_IDS.put("urn:oasis:names:tc:opendocument:xmlns:drawing:1.0",
                      -300);
    NAMESPACE_IDS.put("urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0",
                      -400);
    NAMESPACE_IDS.put("urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0",
                      -500);
    NAMESPACE_IDS.put("urn:oasis:names:tc:opendocument:xmlns:text:1.0", -600);
    NAMESPACE_IDS.put("urn:oasis:names:tc:opendocument:xmlns:presentation:1.0",
                      -700);
    NAMESPACE_IDS.put("urn:oasis:names:tc:opendocument:xmlns:animation:1.0",
                      -800);
    NAMESPACE_IDS.put("urn:oasis:names:tc:opendocument:xmlns:smil-compatible:1.0",
                      -900);
    NAMESPACE_IDS.put("urn:oasis:names:tc:opendocument:xmlns:chart:1.0", -1000);
    NAMESPACE_IDS.put("http://www.w3.org/1999/xlink", -1200);
    NAMESPACE_IDS.put("urn:oasis:names:tc:opendocument:xmlns:datastyle:1.0",
                      -1400);
  }

  /**
   * Progress position written by the attached parsers and set to 10000 when load finishes.
   */
  protected int activeSheet;

  protected EncryptedOdsArchive archive;

  protected at _workbook;

  protected OdsLoadTask listener;

  private ManifestDecryptor cryptoInfo;

  private OdsManifestParser manifestParser;

  private OdsSettingsParser settingsParser;

  private OdsStylesParser stylesParser;

  private OdsContentParser contentParser;

  private StyleSheet stylesContext;

  private TempFileManager2 tempFiles;

  private long startTime;

  private String _password;

  private ExcelViewer.LoadProgressListener viewerCallback;

  /*
    Positionable implementation
   */

  @Override
  public void setPosition(int position) {
    // The listener is optional; with none set the position is only stored.
    activeSheet = position;

    if (listener != null) {
      listener.reportProgress(activeSheet);
    }
  }

  @Override
  public int getPosition() {
    return activeSheet;
  }

  //--------------------------------------------------------------------------
  // Public API Methods
  //--------------------------------------------------------------------------


  public void setListener(OdsLoadTask listener) {
    this.listener = listener;
  }

  public int openDocument(String absPath, TempFileManager2 tempFiles,
                          ManifestDecryptor cryptoInfo, String password,
                          ExcelViewer.LoadProgressListener callback)
      throws IOException {

    // A null path returns -1 before any state is touched; an IOException from openArchive
    // propagates after archive and cryptoInfo have already been replaced.
    if (absPath == null) {
      return -1;
    }

    this.cryptoInfo = cryptoInfo;
    archive = new EncryptedOdsArchive(this.cryptoInfo);
    archive.openArchive(absPath);
    this.tempFiles = tempFiles;
    _password = password;
    viewerCallback = callback;

    return 1;
  }

  /**
   * Returns -1 when no archive was opened or a part fails to parse, 0 when the manifest marks the
   * file encrypted and no password was given, and 1 on success; a password that fails the check
   * throws PasswordInvalidException.
   */
  public int load(OdsLoadTask caller) {
    startTime = System.currentTimeMillis();

    if (archive == null) {
      return -1;
    }

    // The manifest is parsed only when no password is given; with a password, cryptoInfo is
    // checked in whatever state it was passed to openDocument.
    if (_password == null) {
      parseManifest();

      if (cryptoInfo.isEncrypted()) {
        viewerCallback.onPasswordRequired();
        return 0;
      }
    } else if (!archive.checkPassword(_password)) {
      throw new PasswordInvalidException();
    }

    // Settings come before content because the content parser takes their view configs; a settings
    // failure is only logged.
    parseSettings();

    // A fresh StyleSheet per load, filled by the styles parser and then read by the content
    // parser.
    stylesContext = new StyleSheet();

    // Content is not parsed when styles fail, since the || stops at the first true operand.
    if (!parseStyles() || !parseContent()) {
      return -1;
    }

    setPosition(10000);

    return 1;
  }

  public at getWorkbook() {
    return _workbook;
  }

  //--------------------------------------------------------------------------
  // Odf Parsing
  //--------------------------------------------------------------------------

  private void parseSettings() {
    // Built outside the try so parseContent can still ask it for view configs after a failed
    // parse.
    settingsParser = new OdsSettingsParser("settings.xml");

    try {
      settingsParser.attachProgress(this);
      settingsParser.extendProgress(200);
      settingsParser.parseStream(archive);
    } catch (Exception ex) {
      Log.e("OdsParser",
            "OpenDocument spreadsheet: Settings file cannot be parsed or is missing!");
    }
  }

  private boolean parseStyles() {
    stylesParser = new OdsStylesParser("styles.xml", stylesContext);
    stylesParser.attachProgress(this);
    stylesParser.extendProgress(500);

    return stylesParser.parseStream(archive);
  }

  private boolean parseContent() {
    contentParser = new OdsContentParser("content.xml",
                                         stylesContext,
                                         tempFiles,
                                         settingsParser.getViewConfigs()
    );

    contentParser.attachProgress(this);
    contentParser.extendProgress(8300);

    boolean ok = contentParser.parseStream(archive);

    // The workbook is kept and charts are linked even when parseStream returned false; load still
    // reports -1 in that case.
    _workbook = contentParser.getWorkbook();

    linkChartsToSheets(contentParser);
    return ok;
  }

  private void linkChartsToSheets(OdsContentParser contentParser) {
    int sheetCount = _workbook.bSy();
    Map<am, List<OdsContentParser.ObjectLink>> objBySheet;

    objBySheet = contentParser.getObjectsBySheet();

    for (int i = 0; i < sheetCount; i++) {
      am sheet = _workbook.LB(i);
      List<OdsContentParser.ObjectLink> objects = objBySheet.get(sheet);

      for (OdsContentParser.ObjectLink link : objects) {
        String path;

        // The path is made to end with the separator, e.g. "Object 1" becomes "Object 1/" where
        // the separator is "/", before styles.xml or content.xml is appended.
        if (!link.path.endsWith(File.separator)) {
          path = link.path + File.separator;
        } else {
          path = link.path;
        }

        OdsStylesParser objectStyles;

        objectStyles = new OdsStylesParser(path + "styles.xml");

        // Objects whose styles part does not parse are skipped; the chart parser's own result is
        // not checked.
        if (objectStyles.parseStream(archive)) {
          StyleSheet styleSheet;
          styleSheet = objectStyles.getStyleSheet();
          OdsChartParser chartParser;

          chartParser = new OdsChartParser(_workbook,
                                           sheet,
                                           path + "content.xml",
                                           styleSheet,
                                           link.anchor
          );

          chartParser.parseStream(archive);

          l chart = chartParser.getChart();
          ShapeController ctrl = sheet.Ub();
          ChartDrawable chartDrw = new ChartDrawable(chart);

          // The shape is attached to the drawable and registered with the sheet's shape controller
          // before chart and drawable are passed to the sheet.
          chartDrw.attachShape(link.shape, false);
          ctrl.addShape(link.shape, chartDrw);
          sheet.a(chart, chartDrw);
        }
      }
    }
  }

  private void parseManifest() {
    // Fills cryptoInfo from the manifest part, which load consults through isEncrypted right
    // after.
    manifestParser = new OdsManifestParser("META-INF/manifest.xml", cryptoInfo);
    manifestParser.parseStream(archive);
  }
}
