/*
 * Scans a "fonts" folder under each storage root on a background thread. It reads family names and
 * bold/italic flags from TrueType and OpenType files through sfntly and maps each family to one
 * file per style, which getFontAsset turns into Typefaces. initWithCallback restores the family
 * map and the ignored-file map from a serialized app-private file, then startScan runs
 * FontScanTask, which parses only files not already accounted for and writes both maps back. A
 * shared StateHolder moves from NOT_STARTED to PARSING to DONE, and getFontAsset and
 * getDefaultFontNames block until some call reaches DONE. Lookups go through per-style caches,
 * trying bundled fonts, then user fonts, then external fonts.
 */
package com.fenlerel.font;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;

import com.google.typography.font.sfntly.Font;
import com.google.typography.font.sfntly.FontFactory;
import com.google.typography.font.sfntly.Tag;
import com.google.typography.font.sfntly.table.core.NameTable;
import com.google.typography.font.sfntly.table.core.OS2Table;
import com.fenlerel.AdSettings;
import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.fonts.FontUtils;
import com.fenlerel.office.fonts.FontUtils.FontEntry;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.util.StorageUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class UserFontsManager
{
    /**
     * Puts the shared state back to NOT_STARTED so a later startScan may launch a new scan;
     * callers of getFontAsset block again until that scan sets DONE.
     */
    public static void resetState()
    {
        loadState.setState(StateHolder.NOT_STARTED);
    }

    /**
     * The ProgressListener2 is built on this context, so the context must be able to host a
     * ProgressDialog and have a main looper for its handler.
     */
    public static void init(Context context)
    {
        initWithCallback(context, new ProgressListener2(context));
    }

    /**
     * Only the application context is kept, and only weakly, for later use by
     * getFontAssetForAppContext.
     */
    public static void initWithCallback(final Context appContext, ScanCallback callback)
    {
        _context = new WeakReference<Context>(appContext.getApplicationContext());
        // When user fonts are disabled the scan is skipped and the state goes straight to DONE
        // with an empty font map, so lookups fall through to bundled and external fonts.
        if (AdSettings.isUserFontsDisabled())
        {
            fontInfos = new HashMap<String, FontInfo>();
            loadState.setState(StateHolder.DONE);
            return;
        }

        // Must be NOT_STARTED before startScan below, which launches a thread only from that
        // state.
        loadState.setState(StateHolder.NOT_STARTED);

        // init font dirs
        ArrayList<String> dirs = StorageUtils.getStorageRoots(appContext, false);
        // The folder list is built once per process, and later calls reuse it. Each storage root R
        // yields R/fonts.
        if (fontDirs == null)
        {
            fontDirs = new ArrayList<File>();
            if (dirs != null)
                for (String dirStr : dirs)
                    fontDirs.add(new File(dirStr + File.separator + "fonts"));
        }

        // deserialize saved state
        boolean useDefault = false;
        FileInputStream fis = null;
        try
        {
            // Reads the two maps in the order the scan task writes them: font infos first, then
            // ignored files. Any failure, including a missing file on the first run, falls back to
            // empty maps below.
            File dataFile = appContext.getFileStreamPath("user_fonts.data");
            fis = new FileInputStream(dataFile);
            ObjectInputStream ois = new ObjectInputStream(fis);

            fontInfos = (HashMap<String, FontInfo>) ois.readObject();
            ignoredFiles = (HashMap<File, IgnoreFileInfo>) ois.readObject();

            ois.close();
            fis.close();
        }
        catch (Throwable e)
        {
            if (DebugFlags.DEBUG)
                e.printStackTrace();
            useDefault = true;
        }
        finally
        {
            // Closes the file stream again in case reading failed before the close inside the try.
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (IOException e)
                {
                    if (DebugFlags.DEBUG)
                        e.printStackTrace();
                }
            }
        }

        try
        {
            // dataFile tells the scan task where to save its results; the task clears it after a
            // successful write.
            dataFile = appContext.getFileStreamPath("user_fonts.data");
        }
        catch (Throwable e)
        {
            dataFile = null;
            if (DebugFlags.DEBUG)
                e.printStackTrace();
        }

        // A partial read, where one map is null, discards both, so the two maps always start out
        // matching each other.
        if (useDefault || fontInfos == null || ignoredFiles == null)
        {
            fontInfos = new HashMap<String, FontInfo>();
            ignoredFiles = new HashMap<File, IgnoreFileInfo>();
        }

        // Without a place to save results no scan runs, and the state becomes DONE at once with
        // whatever maps were loaded.
        if (dataFile == null)
            loadState.setState(StateHolder.DONE);
        else
            startScan(callback);
    }

    public static void startScan(ScanCallback callback)
    {
        // Locking on loadState makes the check and the set atomic, so a second concurrent call
        // sees PARSING and returns without starting another thread.
        synchronized (loadState)
        {
            if (loadState.getState() == StateHolder.NOT_STARTED)
            {
                loadState.setState(StateHolder.PARSING);
                Thread thread = new Thread(new FontScanTask(callback));
                thread.start();
            }
        }
    }

    /**
     * Rescans the font folders on its own thread, updating the shared fontInfos and ignoredFiles
     * maps and reporting to the callback, then saves the maps and sets DONE.
     */
    static class FontScanTask implements Runnable
    {
        FontScanTask(ScanCallback callback)
        {
            this.callback = callback;
        }

        public void run()
        {
            loadState.setState(StateHolder.PARSING);

            // Extract file names
            HashSet<File> knownFiles = new HashSet<File>();
            // Drops entries whose files have vanished and gathers the files of the rest; files
            // gathered here are skipped below without reparsing.
            collectKnownFiles(knownFiles);

            if (fontDirs != null)
            {
                // One slot per folder; a slot stays null when the folder is missing or listFiles
                // fails.
                File[][] files = new File[fontDirs.size()][];

                // Count number of files and call 'show progress' dialog if necessary
                if (callback != null)
                    callback.show();
                // The total of matching files across all folders sets the progress maximum. For
                // example, 3 files in the first folder and 5 in the second gives 8.
                int sum = 0;
                for (int j = 0, lj = fontDirs.size(); j < lj; j++)
                {
                    File fontDir = fontDirs.get(j);
                    if (fontDir.exists() && fontDir.isDirectory())
                    {
                        files[j] = fontDir.listFiles(FONT_FILE_FILTER);
                        if (files[j] != null)
                            sum += files[j].length;
                    }
                }

                if (callback != null)
                    callback.setMax(sum);

                // Parse names of all fonts in folders
                int base = 0;
                for (File[] fontDirFiles : files)
                {
                    if (fontDirFiles == null)
                        continue;

                    for (int i = 0, li = fontDirFiles.length; i < li; i++)
                    {
                        File fontFile = fontDirFiles[i];

                        // Is it known file ?
                        if (!knownFiles.contains(fontFile))
                        {
                            // Try to get access to fontName
                            boolean parseFile = true;
                            // An ignore entry with a font name means this file lost its family and
                            // style slot to another file. It is reparsed only if that family is
                            // gone from fontInfos or the file it now resolves for that style is
                            // not a known file. An entry without a name marks a file that yielded
                            // no usable font earlier, and that file is skipped.
                            IgnoreFileInfo ignoreInfo = ignoredFiles.get(fontFile);
                            if (ignoreInfo != null)
                            {
                                String fontName = ignoreInfo.getFontName();
                                if (fontName != null)
                                {
                                    FontInfo fontInfo = fontInfos.get(fontName);
                                    if (fontInfo != null)
                                    {
                                        File fileForStyle = fontInfo.getFileForStyle(ignoreInfo.getStyle());
                                        parseFile = !knownFiles.contains(fileForStyle);
                                    }

                                    if (parseFile)
                                    {
                                        // Removing the entry before parsing lets parseFontFile
                                        // record it afresh if it loses or fails again.
                                        knownFiles.add(fontFile);
                                        ignoredFiles.remove(fontFile);
                                    }
                                }
                                else
                                    parseFile = false;
                            }

                            if (parseFile && fontFile.isFile() && fontFile.exists())
                                parseFontFile(fontFile);
                        }

                        // Progress is reported for each listed file, whether it was parsed or not.
                        if (callback != null)
                            callback.setProgress(base + i);
                    }

                    base += fontDirFiles.length;
                }

                if (callback != null)
                    callback.onFinish();
            }

            // Results are saved only when init set a target file. Clearing dataFile after a
            // successful write makes later runs skip saving until initWithCallback sets it again;
            // after an IOException it stays set.
            if (dataFile != null)
            {
                // Serialize information about loaded fonts
                // if this serialization was not done by previous thread
                FileOutputStream fos = null;
                try
                {
                    fos = new FileOutputStream(dataFile);
                    ObjectOutputStream oos = new ObjectOutputStream(fos);

                    // Same order in which initWithCallback reads them back.
                    oos.writeObject(fontInfos);
                    oos.writeObject(ignoredFiles);
                    oos.flush();
                    fos.flush();

                    oos.close();
                    fos.close();

                    dataFile = null;
                }
                catch (IOException e1)
                {
                    if (DebugFlags.DEBUG)
                        e1.printStackTrace();
                }
                finally
                {
                    if (fos != null)
                    {
                        try
                        {
                            fos.close();
                        }
                        catch (IOException e2)
                        {
                            if (DebugFlags.DEBUG)
                                e2.printStackTrace();
                        }
                    }
                }
            }

            // DONE is set whether or not saving worked, which releases the threads blocked in
            // waitForState.
            loadState.setState(StateHolder.DONE);
        }

        /**
         * An entry with any missing style file is removed entirely, so its other files also leave
         * the known set and get parsed again in this scan.
         */
        private void collectKnownFiles(HashSet<File> files)
        {
            Iterator<Map.Entry<String, FontInfo>> it = fontInfos.entrySet().iterator();
            // Keys are gathered first and removed after iteration, since removing from the map
            // during the loop would make the iterator throw ConcurrentModificationException.
            ArrayList<String> toRemove = new ArrayList<String>();
            while (it.hasNext())
            {
                Map.Entry<String, FontInfo> entry = it.next();
                FontInfo fi = entry.getValue();

                File normal = fi.getFileForStyle(0);
                File bold = fi.getFileForStyle(1);
                File italic = fi.getFileForStyle(2);
                File bolditalic = fi.getFileForStyle(3);

                if ((normal != null && !normal.exists()) || (bold != null && !bold.exists()) || (italic != null && !italic.exists()) || (bolditalic != null && !bolditalic.exists()))
                    toRemove.add(entry.getKey());
                else
                {
                    if (normal != null)
                        files.add(normal);
                    if (bold != null)
                        files.add(bold);
                    if (italic != null)
                        files.add(italic);
                    if (bolditalic != null)
                        files.add(bolditalic);
                }
            }
            for (String fontName : toRemove)
                fontInfos.remove(fontName);
        }

        /**
         * Returns a buffered stream positioned at the start of the file when its first five bytes
         * pass the header check, and null otherwise. The caller owns the returned stream and must
         * close it.
         */
        private InputStream openFontStream(File fontFile)
        {
            BufferedInputStream bis = null;
            try
            {
                bis = new BufferedInputStream(new FileInputStream(fontFile));
                // Marks the start so that reset can rewind past the header bytes and the font
                // loader sees the whole file.
                bis.mark(1000);

                int fontFileHeader = 0;
                // Accepts a first byte of 0, a second byte of 1 or 2, and then three zero bytes,
                // or a file starting with the characters OTTO. A file shorter than five bytes
                // fails the length check.
                if (bis.read(header) == header.length && ((header[0] == 0 && (header[1] == 1 || header[1] == 2) && header[2] == 0 && header[3] == 0 && header[4] == 0) || (header[0] == 'O' && header[1] == 'T' && header[2] == 'T' && header[3] == 'O')))
                    fontFileHeader = 1;

                if (fontFileHeader == 1)
                    bis.reset();
                else
                {
                    // Files that fail the check are closed here so the handle is not left open.
                    bis.close();
                    bis = null;
                }
            }
            catch (Throwable e)
            {
                if (DebugFlags.DEBUG)
                    e.printStackTrace();
                if (bis != null)
                {
                    try
                    {
                        bis.close();
                    }
                    catch (IOException e2)
                    {
                        if (DebugFlags.DEBUG)
                            e2.printStackTrace();
                    }
                }
                bis = null;
            }
            return bis;
        }

        /**
         * Records the file in fontInfos under each accepted family name. When the file can't be
         * opened, loaded or named, it goes into ignoredFiles with no name instead.
         */
        private void parseFontFile(File fontFile)
        {
            ArrayList<String> nameEntires = null;

            InputStream fontStream = openFontStream(fontFile);
            if (fontStream != null)
            {
                FontFactory fontFactory = FontFactory.getInstance();
                fontFactory.fingerprintFont(false);
                Font.Builder[] fontArr = null;

                try
                {
                    fontArr = fontFactory.loadFontsForBuilding(fontStream);
                }
                catch (Throwable e)
                {
                    if (DebugFlags.DEBUG)
                        e.printStackTrace();
                }
                finally
                {
                    try
                    {
                        fontStream.close();
                    }
                    catch (IOException e)
                    {
                        if (DebugFlags.DEBUG)
                            e.printStackTrace();
                    }
                }

                // For a font collection only the first font is used.
                Font.Builder fontBuilder = (fontArr != null && fontArr.length != 0) ? fontArr[0] : null;
                Font font = null;

                if (fontBuilder != null)
                {
                    // Remove unneeded tables
                    Iterator<Integer> tagIterator = fontBuilder.tableBuilderMap().keySet().iterator();
                    ArrayList<Integer> tagsToRemove = new ArrayList<Integer>();
                    while (tagIterator.hasNext())
                    {
                        Integer tag = tagIterator.next();
                        if (tag != Tag.OS_2 && tag != Tag.name)
                            tagsToRemove.add(tag);
                    }
                    for (Integer tag : tagsToRemove)
                        fontBuilder.removeTableBuilder(tag);

                    font = fontBuilder.build();
                }

                if (font != null)
                {
                    // readNameEntries never returns null, so nameEntires stays null only when the
                    // font or its name table is missing. An empty list instead ends with fontAdded
                    // false, which leads to the same nameless ignore entry.
                    NameTable nameTable = (NameTable) font.getTable(Tag.name);
                    if (nameTable != null)
                        nameEntires = readNameEntries(NameTable.NameId.FontFamilyName, nameTable);
                }

                if (nameEntires != null)
                {
                    OS2Table os2Table = (OS2Table) font.getTable(Tag.OS_2);
                    // Without an OS/2 table the selection set is empty, so the file counts as the
                    // regular style 0.
                    EnumSet<OS2Table.FsSelection> t = (os2Table != null) ? os2Table.ue() : EnumSet.noneOf(OS2Table.FsSelection.class);
                    boolean foundBold = t.contains(OS2Table.FsSelection.BOLD);
                    boolean foundItalic = t.contains(OS2Table.FsSelection.ITALIC);

                    // Add font names to global list of fonts
                    int counter = 0;
                    boolean fontAdded = false;
                    for (String fontName : nameEntires)
                    {
                        // Keys are upper-case, so names that differ only in case share one
                        // FontInfo, while the stored display name keeps its original case.
                        fontName = fontName.toUpperCase();

                        boolean checkBlackList = true;
                        // Names matching FONT_BLACKLIST are skipped; counter still advances, so
                        // nameEntires.get(counter) stays aligned with the loop.
                        for (String name : FONT_BLACKLIST)
                        {
                            if (name.equals(fontName))
                            {
                                checkBlackList = false;
                                break;
                            }
                        }

                        if (checkBlackList)
                        {
                            int style = styleFromFlags(foundBold, foundItalic);
                            FontInfo ofi = fontInfos.get(fontName);
                            if (ofi == null)
                            {
                                // Only the first entry of the list is marked as a default name;
                                // that is the entry readNameEntries put in front for the preferred
                                // language.
                                ofi = new FontInfo(nameEntires.get(counter), (counter == 0), fontFile, style);
                                fontInfos.put(fontName, ofi);
                            }
                            else
                            {
                                // Remove old file and record it in base of ignored files
                                File removedFile = ofi.setFileForStyle(fontFile, style);
                                // A file displaced from the same family and style is kept in
                                // ignoredFiles with that name and style, so the next scan can
                                // reparse it if the replacing file disappears.
                                if (removedFile != null)
                                    ignoredFiles.put(removedFile, new IgnoreFileInfo(fontName, style));
                            }
                            fontAdded = true;
                        }
                        ++counter;
                    }
                    // A file whose names were all blacklisted gets a nameless ignore entry and is
                    // skipped on later scans.
                    if (!fontAdded)
                        ignoredFiles.put(fontFile, new IgnoreFileInfo());
                }
                else
                    ignoredFiles.put(fontFile, new IgnoreFileInfo());

            }
            else
                ignoredFiles.put(fontFile, new IgnoreFileInfo());
        }

        /**
         * Five-byte buffer reused for each header check in openFontStream.
         */
        private byte[] header = new byte[5];
        private ScanCallback callback;
    }

    /**
     * Serialized record of a file the scan should skip. With no name, the file yielded no usable
     * font; with a name and style, it lost that style slot of that family to another file.
     * Changing the fields or serialVersionUID makes saved data unreadable, which sends init back
     * to empty maps.
     */
    public static class IgnoreFileInfo implements Serializable
    {
        private static final long serialVersionUID = 8013616746363304568L;

        public IgnoreFileInfo()
        {
            _fontName = null;
            _style = 0;
        }

        public IgnoreFileInfo(String fontName, int style)
        {
            _fontName = fontName;
            _style = style;
        }

        public String getFontName()
        {
            return _fontName;
        }

        public int getStyle()
        {
            return _style;
        }

        private String _fontName;
        private int _style;
    }

    /**
     * Holds one family's files by style (0 regular, 1 bold, 2 italic, 3 bold italic, as produced
     * by styleFromFlags), plus its display name and whether that name came first in the name list.
     * It is serialized into the saved data file.
     */
    public static class FontInfo implements Serializable
    {
        private static final long serialVersionUID = 7024388854153999591L;

        public String getName()
        {
            return _name;
        }

        public boolean isDefaultName()
        {
            return _isDefaultName;
        }

        /**
         * Falls back to the nearest existing file when the requested style is missing. For
         * example, style 3 with only bold and regular present returns bold, and style 2 with only
         * bold present returns bold. For styles 0 to 3 it returns null only when no file is set;
         * any other style returns the regular file, which may be null.
         */
        public File getFileForStyle(int style)
        {
            switch (style)
            {
                case 0:
                    if (_normalTtf != null)
                        return _normalTtf;
                    else if (_boldTtf != null)
                        return _boldTtf;
                    else if (_italicTtf != null)
                        return _italicTtf;
                    else if (_boldItalicTtf != null)
                        return _boldItalicTtf;
                    break;
                case 1:
                    if (_boldTtf != null)
                        return _boldTtf;
                    else if (_normalTtf != null)
                        return _normalTtf;
                    else if (_boldItalicTtf != null)
                        return _boldItalicTtf;
                    else if (_italicTtf != null)
                        return _italicTtf;
                    break;
                case 2:
                    if (_italicTtf != null)
                        return _italicTtf;
                    else if (_normalTtf != null)
                        return _normalTtf;
                    else if (_boldItalicTtf != null)
                        return _boldItalicTtf;
                    else if (_boldTtf != null)
                        return _boldTtf;
                    break;
                case 3:
                    if (_boldItalicTtf != null)
                        return _boldItalicTtf;
                    else if (_boldTtf != null)
                        return _boldTtf;
                    else if (_italicTtf != null)
                        return _italicTtf;
                    else if (_normalTtf != null)
                        return _normalTtf;
                    break;
                default:
                    return _normalTtf;
            }
            return null;
        }

        /**
         * Stores the file in the slot for the given style and returns the file it replaced, or
         * null. A style outside 0 to 3 changes nothing and returns null.
         */
        public File setFileForStyle(File fontFile, int style)
        {
            File removedFile = null;

            switch (style)
            {
                case 0:
                    removedFile = _normalTtf;
                    _normalTtf = fontFile;
                    break;
                case 1:
                    removedFile = _boldTtf;
                    _boldTtf = fontFile;
                    break;
                case 2:
                    removedFile = _italicTtf;
                    _italicTtf = fontFile;
                    break;
                case 3:
                    removedFile = _boldItalicTtf;
                    _boldItalicTtf = fontFile;
                    break;
            }

            return removedFile;
        }

        /**
         * A style outside 0 to 3 leaves every slot empty.
         */
        public FontInfo(String name, boolean isDefaultName, File fontFile, int style)
        {
            _name = name;
            _isDefaultName = isDefaultName;
            setFileForStyle(fontFile, style);
        }

        private String _name;
        private boolean _isDefaultName;
        private File _normalTtf = null;
        private File _boldTtf = null;
        private File _italicTtf = null;
        private File _boldItalicTtf = null;
    }

    /**
     * Collects the strings of one name id and picks one platform group: Windows, else Macintosh,
     * else Unicode, else all remaining platforms. Within the first three groups, entries for US
     * English, English or the all-languages id are inserted at the front, so the last such entry
     * read comes first. Returns an empty list, never null, when nothing matches.
     */
    private static ArrayList<String> readNameEntries(NameTable.NameId id, NameTable nameTable)
    {
        ArrayList<String> rest = new ArrayList<String>();
        ArrayList<String> unicodeDefaultIds = new ArrayList<String>();
        ArrayList<String> macIds = new ArrayList<String>();
        ArrayList<String> winIds = new ArrayList<String>();
        int count = nameTable.numNames();
        for (int j = 0; j < count; ++j)
        {
            if (nameTable.nameId(j) != id.value())
                continue;

            String nameString = nameTable.name(j);
            if (nameString == null)
                continue;

            // microsoft en_us
            if (nameTable.platformId(j) == Font.PlatformId.Windows.value())
            {
                if (nameTable.languageId(j) == NameTable.WindowsLanguageId.English_UnitedStates.value())
                    // put default name in the front of the list
                    winIds.add(0, nameString);
                else
                    winIds.add(nameString);
                continue;
            }

            if (nameTable.platformId(j) == Font.PlatformId.Macintosh.value())
            {
                if (nameTable.languageId(j) == NameTable.MacintoshLanguageId.English.value())
                    // put default name in the front of the list
                    macIds.add(0, nameString);
                else
                    macIds.add(nameString);
                continue;
            }

            if (nameTable.platformId(j) == Font.PlatformId.Unicode.value())
            {
                if (nameTable.languageId(j) == NameTable.UnicodeLanguageId.All.value())
                    // put default name in the front of the list
                    unicodeDefaultIds.add(0, nameString);
                else
                    unicodeDefaultIds.add(nameString);
                continue;
            }

            // Used only when no Windows, Macintosh or Unicode entry matched.
            rest.add(nameString); // last resort
        }

        if (!winIds.isEmpty())
            rest = winIds;
        else if (!macIds.isEmpty())
            rest = macIds;
        else if (!unicodeDefaultIds.isEmpty())
            rest = unicodeDefaultIds;

        return rest;
    }

    /**
     * Returns null when getFontAsset finds nothing.
     */
    public static Typeface getTypeface(Context appContext, String typefaceName, int style)
    {
        FontEntry fe = getFontAsset(appContext, typefaceName, style);
        return (fe != null) ? fe.getTypeface() : null;
    }

    /**
     * Returns null if init was never called or the application context has been collected.
     */
    public static FontEntry getFontAssetForAppContext(String typefaceName, int style)
    {
        if (_context != null)
        {
            final Context context = _context.get();
            return (context != null) ? getFontAsset(context, typefaceName, style) : null;
        }
        return null;
    }

    /**
     * Blocks until the scan reaches DONE, then resolves a typeface through the per-style cache,
     * trying bundled fonts, then user fonts, then external fonts. Styles outside 0 to 3, or
     * disabled font support, return null.
     */
    public static FontEntry getFontAsset(Context appContext, String typefaceName, int style)
    {
        loadState.waitForState(StateHolder.DONE);

        if (!FontUtils.isFontSupportEnabled())
            return null;
        if (style != 0 && style != 1 && style != 2 && style != 3)
            return null;

        // Does cache contain specified typeface ?
        HashMap<String, FontEntry> cache = typefaceCaches.get(style);
        if (cache == null)
            return null;
        // Only non-null results are cached, so a name that nothing resolves is searched again on
        // every call.
        FontEntry fe = cache.get(typefaceName);
        if (fe == null)
        {
            // Not found in cache. Load "bundled" fonts
            fe = FontUtils.loadBundled(appContext, typefaceName, style);
            if (fe != null)
                cache.put(typefaceName, fe);
            // If we didn't manage to load from "bundled" try user fonts, then "external"
            if (fe == null)
            {
                // fontInfos keys are upper-case family names, so this lookup matches only a name
                // given in that form.
                FontInfo fi = fontInfos.get(typefaceName);
                if (fi != null)
                {
                    Typeface tf = null;
                    // May be a fallback file from another style, such as the regular file when
                    // bold is requested and missing.
                    File file = fi.getFileForStyle(style);

                    if (file != null && file.exists())
                    {
                        try
                        {
                            tf = VersionCompatibilityUtils.getInstance().createTypeface(file);
                        }
                        catch (Exception e)
                        {
                            if (DebugFlags.DEBUG)
                                e.printStackTrace();
                        }
                    }

                    if (tf != null)
                        fe = new FontEntry(tf, file);
                }
                if (fe != null)
                    cache.put(typefaceName, fe);
            }
            if (fe == null)
            {
                fe = FontUtils.loadExternal(appContext, typefaceName, style);
                if (fe != null)
                    cache.put(typefaceName, fe);
            }
        }
        return fe;
    }

    /**
     * For example, bold and italic gives 3, and italic alone gives 2.
     */
    private static int styleFromFlags(boolean bold, boolean italic)
    {
        if (bold)
            return ((italic) ? 3 : 1);
        else
            return ((italic) ? 2 : 0);
    }

    /**
     * Waits for the scan, then returns the display names of families marked as default names,
     * sorted without regard to case.
     */
    public static ArrayList<String> getDefaultFontNames()
    {
        loadState.waitForState(StateHolder.DONE);
        Collection<FontInfo> fonts = fontInfos.values();
        Iterator<FontInfo> it = fonts.iterator();
        ArrayList<String> names = new ArrayList<String>();
        while (it.hasNext())
        {
            FontInfo fi = it.next();
            if (fi.isDefaultName())
                names.add(fi.getName());
        }
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);

        return names;
    }

    /**
     * Files the scan should skip, shared with FontScanTask and replaced on each init that reads
     * saved data.
     */
    private static HashMap<File, IgnoreFileInfo> ignoredFiles = null;
    /**
     * Family info keyed by upper-case family name; the scan thread writes it, and readers wait for
     * DONE before using it.
     */
    private static HashMap<String, FontInfo> fontInfos = null;
    /**
     * Four caches indexed by style 0 to 3, created by the static block below. getFontAsset adds
     * entries and nothing removes them.
     */
    private static ArrayList<HashMap<String, FontEntry>> typefaceCaches = new ArrayList<HashMap<String, FontEntry>>();

    /**
     * Progress hooks called from the scan thread in this order: show, setMax with the file total,
     * setProgress for each file, then onFinish.
     */
    public static interface ScanCallback
    {
        void setMax(int max);

        void setProgress(int progress);

        void onFinish();

        void show();
    }

    /**
     * Adds the cache slots in index order so that typefaceCaches.get(style) works for each style
     * from 0 to 3.
     */
    static
    {
        typefaceCaches.add(0, new HashMap<String, FontEntry>());
        typefaceCaches.add(1, new HashMap<String, FontEntry>());
        typefaceCaches.add(2, new HashMap<String, FontEntry>());
        typefaceCaches.add(3, new HashMap<String, FontEntry>());
    }

    private static WeakReference<Context> _context = null;
    private static ArrayList<File> fontDirs = null;
    private static StateHolder loadState = new StateHolder();
    /**
     * Target of the save after a scan; null means saving is skipped.
     */
    private static File dataFile = null;

    /**
     * Matches .ttf or .otf without regard to case, so "Arial.TTF" passes.
     */
    private static final FilenameFilter FONT_FILE_FILTER = new FilenameFilter()
    {
        @Override
        public boolean accept(File dir, String filename)
        {
            if (filename == null)
                return false;
            filename = filename.toLowerCase();
            return filename.endsWith(".ttf") || filename.endsWith(".otf");
        }
    };

    /**
     * Shows a ProgressDialog only if the scan lasts longer than 500 ms, and forwards every update
     * to the main thread through a handler.
     */
    private static class ProgressListener2 implements ScanCallback
    {
        public ProgressListener2(Context context)
        {
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(context.getString(AppResources.StringIds.user_fonts_loading_dialog_title));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            _handler = new Handler(context.getMainLooper());
            showRunnable = new Runnable()
            {
                public void run()
                {
                    // Sets the shown flag under the same lock onFinish uses. onFinish therefore
                    // either removes this runnable before it runs, or sees the flag and posts a
                    // dismiss that runs after show on the same queue.
                    synchronized (showRunnable)
                    {
                        finished = true;
                    }

                    try
                    {
                        progressDialog.show();
                    }
                    catch (Throwable e)
                    {
                        if (DebugFlags.DEBUG)
                            e.printStackTrace();
                    }
                }
            };
        }

        public void show()
        {
            // The delay lets a short scan finish and cancel the dialog before it ever appears.
            _handler.postDelayed(showRunnable, 500);
        }

        public void setMax(final int max)
        {
            _handler.post(new Runnable()
            {
                public void run()
                {
                    progressDialog.setMax(max);
                }
            });
        }

        public void setProgress(final int progress)
        {
            long currentTime = System.currentTimeMillis();
            // Posts at most one update per 100 ms, and skipped values are never posted later. Only
            // the scan thread touches lastProgressTime.
            if (currentTime - lastProgressTime > 100L)
            {
                _handler.post(new Runnable()
                {
                    public void run()
                    {
                        progressDialog.setProgress(progress);
                    }
                });
                lastProgressTime = currentTime;
            }
        }

        public void onFinish()
        {
            synchronized (showRunnable)
            {
                // Cancels a pending show; a dismiss is posted only if the dialog was already
                // shown.
                _handler.removeCallbacks(showRunnable);

                if (finished)
                {
                    _handler.post(new Runnable()
                    {
                        public void run()
                        {
                            progressDialog.dismiss();
                        }
                    });
                }
            }
        }

        private ProgressDialog progressDialog;
        private Handler _handler;
        private Runnable showRunnable;
        /**
         * Set when the dialog has been shown, not when the scan finishes.
         */
        private volatile boolean finished = false;
        private long lastProgressTime = 0; // prevent too frequent updates of progress bar
    }

    /**
     * Wait/notify holder of the scan state. The constants increase in order, so waitForState
     * returns once the wanted state or any later one is reached.
     */
    public static class StateHolder
    {
        public static final int NOT_STARTED = 1;
        public static final int PARSING = 2;
        public static final int DONE = 3;

        public StateHolder()
        {
            setState(NOT_STARTED);
        }

        synchronized void setState(int _state)
        {
            state = _state;
            // Wakes every thread in waitForState so each can recheck the state.
            notifyAll();
        }

        int getState()
        {
            // Unlocked read; because state is volatile, it sees the latest write.
            return state;
        }

        void waitForState(int _state)
        {
            synchronized (this)
            {
                // Loops because wait can return before the wanted state is reached. An interrupt
                // is only logged, and waiting continues.
                while (state < _state)
                {
                    try
                    {
                        wait();
                    }
                    catch (InterruptedException e)
                    {
                        if (DebugFlags.DEBUG)
                            e.printStackTrace();
                    }
                }
            }
        }

        private volatile int state;
    }

    /**
     * Upper-case family names that are never added to fontInfos.
     */
    private static final String[] FONT_BLACKLIST = { "CALIBRI", "CAMBRIA", "COURIER NEW" };
}
