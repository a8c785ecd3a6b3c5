/*
 * Collects view settings from the ODF settings part with a SAX state machine. Nested
 * config-item-set, config-item-map-indexed, config-item-map-entry and config-item-map-named
 * elements move the handler through numbered states, and each named map entry gets a ViewSettings
 * record stored under its name. Integer config items for split modes, split positions and the
 * right and bottom positions are parsed from their collected text into the record that is open.
 * OdsLoader passes the filled map to the content parser.
 */
package com.fenlerel.office.excel.ods;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

public class OdsSettingsParser extends OdsBaseHandler {

  /**
   * Code 1 to 6 of the config item being read, or -1 when none is; handleEndTag resets it after
   * every item, so an unrecognized name leaves it -1.
   */
  private int currentSetting = -1;
  /**
   * Record of the map entry currently open; null outside one, so items read there are dropped.
   */
  private ViewSettings currentEntry;

  public static class ViewSettings {
    public int horizontalSplitMode;
    public int verticalSplitMode;
    public int horizontalSplitPosition;
    public int verticalSplitPosition;
    public int positionRight;
    public int positionBottom;
  }

  private String settingsPath;
  private Map<String, ViewSettings> viewConfigs;

  public OdsSettingsParser(String path) {
    super();

    settingsPath = path;
    viewConfigs = new HashMap<String, ViewSettings>();
    // State 0 marks that the root element has not been seen yet.
    pushState(0);
  }

  @Override
  protected boolean openSource() {
    if (zipStream == null) {
      return false;
    }

    return zipStream.openEntry(settingsPath);
  }

  @Override
  protected boolean handleStartTag(String namespaceURI,
                                   String localName,
                                   Attributes atts) {

    super.handleStartTag(namespaceURI, localName, atts);

    boolean ok = true;

    // The first element, whatever its name, moves to ROOT_STATE; each later start tag is
    // dispatched by the current state.
    if (currentState() == 0) {
      setState(ROOT_STATE);
    } else if (ROOT_STATE == currentState()) {
      ok = handleRootState(namespaceURI, localName, atts);
    } else if (CFG_SET_STATE == currentState()) {
      ok = handleConfigSetState(namespaceURI, localName, atts);
    } else if (CFG_STATE == currentState()) {
      ok = handleConfigItemState(namespaceURI, localName, atts);
    } else if (INDEXED_MAP_STATE == currentState()) {
      ok = handleIndexedMapState(namespaceURI, localName, atts);
    } else if (MAP_ENTRY_STATE == currentState()) {
      // In MAP_ENTRY_STATE a config-item starts a value and a config-item-map-named switches to
      // NAMED_MAP_STATE, where a config-item-map-entry opens a new record.
      ok = handleNamedMapState(namespaceURI, localName, atts);
    } else if (NAMED_MAP_STATE == currentState()) {
      ok = handleMapEntryState(namespaceURI, localName, atts);
    }

    return ok;
  }

  @Override
  protected boolean handleEndTag(String namespaceURI, String localName) {

    // Worked case: an item named HorizontalSplitPosition sets code 3, so text "120" makes
    // horizontalSplitPosition 120; text like "1.5" is logged and leaves the field unchanged.
    if (CFG_ITEM_STATE == state) {
      if (currentSetting != -1) {
        if (textBuffer != null && currentEntry != null) {
          try {
            final int value = Integer.parseInt(textBuffer);

            switch (currentSetting) {
              case 1:
                currentEntry.horizontalSplitMode = value;
                break;
              case 2:
                currentEntry.verticalSplitMode = value;
                break;
              case 3:
                currentEntry.horizontalSplitPosition = value;
                break;
              case 4:
                currentEntry.verticalSplitPosition = value;
                break;
              case 5:
                currentEntry.positionRight = value;
                break;
              case 6:
                currentEntry.positionBottom = value;
                break;
            }
          } catch (NumberFormatException ex) {
            Log.e("OdsSettingsParser",
                  "Error parsing config value:",
                  ex
            );
          }
        }

        // Clearing the buffer and flag here keeps one item's text from carrying into the next.
        resetText();
        collectingText = false;
      }

      currentSetting = -1;
    } else if (MAP_ENTRY_STATE == state) {
      // Closing a map entry ends its record, so following items no longer write into it.
      currentEntry = null;
    }

    return super.handleEndTag(namespaceURI, localName);
  }

  protected boolean handleRootState(String namespaceURI, String localName,
                                    Attributes atts) {
    if ("settings".equals(localName)) {
      setState(CFG_SET_STATE);
    }

    return true;
  }

  protected boolean handleConfigSetState(String namespaceURI, String localName,
                                         Attributes atts) {

    if ("config-item-set".equals(localName)) {
      setState(CFG_STATE);
    }

    return true;
  }

  protected boolean handleConfigItemState(String namespaceURI, String localName,
                                          Attributes atts) {

    // A config-item directly under a config-item-set is read too, but its value is dropped by
    // handleEndTag when no map entry record is open.
    if ("config-item".equals(localName)) {
      setState(CFG_ITEM_STATE);
      readConfigItem(atts);
    } else if ("config-item-map-indexed".equals(localName)) {
      setState(INDEXED_MAP_STATE);
    }

    return true;
  }

  protected boolean handleIndexedMapState(String namespaceURI, String localName,
                                          Attributes atts) {

    if ("config-item-map-entry".equals(localName)) {
      setState(MAP_ENTRY_STATE);
      readMapEntry(atts);
    }

    return true;
  }

  protected boolean handleNamedMapState(String namespaceURI, String localName,
                                        Attributes atts) {

    if ("config-item".equals(localName)) {
      setState(CFG_ITEM_STATE);
      readConfigItem(atts);
    } else if ("config-item-map-named".equals(localName)) {
      setState(NAMED_MAP_STATE);
    }

    return true;
  }

  protected boolean handleMapEntryState(String namespaceURI, String localName,
                                        Attributes atts) {
    if ("config-item-map-entry".equals(localName)) {
      setState(MAP_ENTRY_STATE);
      readMapEntry(atts);
    }

    return true;
  }

  public Map<String, ViewSettings> getViewConfigs() {
    return viewConfigs;
  }

  protected void readMapEntry(Attributes atts) {
    String name = atts.getValue("name");

    // An entry without a name gets no record, and a repeated name replaces the earlier record in
    // the map.
    if (name != null) {
      currentEntry = new ViewSettings();
      viewConfigs.put(name, currentEntry);
    }
  }

  protected void readConfigItem(Attributes atts) {
    String name = atts.getValue("name");

    // Names are matched exactly and case-sensitively; any other name collects no text.
    if ("HorizontalSplitMode".equals(name)) {
      currentSetting = 1;
    } else if ("VerticalSplitMode".equals(name)) {
      currentSetting = 2;
    } else if ("HorizontalSplitPosition".equals(name)) {
      currentSetting = 3;
    } else if ("VerticalSplitPosition".equals(name)) {
      currentSetting = 4;
    } else if ("PositionRight".equals(name)) {
      currentSetting = 5;
    } else if ("PositionBottom".equals(name)) {
      currentSetting = 6;
    }

    if (currentSetting != -1) {
      collectingText = true;
    }
  }

  /**
   * State numbers; 0 is the initial state pushed by the constructor.
   */
  private final static int ROOT_STATE = 1;
  private final static int CFG_SET_STATE = 2;
  private final static int CFG_STATE = 3;
  private final static int CFG_ITEM_STATE = 4;
  private final static int INDEXED_MAP_STATE = 5;
  private final static int MAP_ENTRY_STATE = 6;
  private final static int NAMED_MAP_STATE = 7;
}
