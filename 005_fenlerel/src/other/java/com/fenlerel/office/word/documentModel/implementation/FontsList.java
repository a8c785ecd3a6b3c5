/*
 * Keeps a document's font table as a list of property sets keyed by font name, the name being the
 * string stored under property 1700. ensureFont looks a font up through indexOfName and, for
 * thirteen recognised names, builds and appends a preset entry when it is missing. addDefaultFonts
 * drives ensureFont for a fixed set of fonts and a license-dependent set, then appends names from
 * UserFontsManager. Readers get names or property sets back by index, and getSortedFontNames
 * copies every stored name into a sorted array. The preset font signatures are shared static
 * constants at the end of the class.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.font.UserFontsManager;
import com.fenlerel.office.util.NamedObjectsList;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.FontProperties;
import com.fenlerel.office.word.documentModel.properties.FontSignatureProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.PanoseProperty;
import com.fenlerel.office.word.documentModel.properties.StringProperty;
import com.fenlerel.registration2.LicenseManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Entries are ElementProperties; every entry built here is a FontProperties, but addFont accepts
 * any ElementProperties.
 */
public class FontsList extends NamedObjectsList<ElementProperties>
{
    /**
     * Gives the base list a string key for each object, namely its font name from nameOf;
     * indexOfName looks entries up by such strings. The cast assumes every stored object is an
     * ElementProperties.
     */
    protected String keyOf(Serializable obj)
    {
        return nameOf((ElementProperties)obj);
    }

    public FontsList()
    {
    }

    /**
     * All copying, including what the doCopy flags select, is left to the base class.
     */
    public FontsList(FontsList to, boolean[] doCopy)
    {
        super(to, doCopy);
    }

    /**
     * The name is property 1700 when it is set; otherwise the literal "Unknown Font" is returned,
     * so an unnamed entry still yields a non-null key.
     */
    protected String nameOf(ElementProperties obj)
    {
        StringProperty spName = (StringProperty)obj.getPropertyIfSet(1700);

        return spName != null ? spName.getValue() : "Unknown Font";
    }

    /**
     * Returns the index of the named font, first adding a preset entry when a recognised name is
     * absent. Matching is exact and case-sensitive; a name outside the thirteen handled below, or
     * null, returns -1 and adds nothing. Each branch looks the name up first and builds a
     * FontProperties only on -1, so a second call for the same name returns the existing index.
     */
    public int ensureFont(String name)
    {
        // Stays -1 only when no branch matches the name.
        int pos = -1;
        if ("Arial".equals(name))
        {
            pos = indexOfName("Arial");
            if (pos == -1)
            {
                // Each preset stores the name under 1700, then fixed values under 1701 to 1707.
                // Keep a branch's name literal identical in all three places (the equals test,
                // indexOfName and property 1700), or the lookup will not find the entry it added
                // and repeated calls will add it again.
                FontProperties fp = new FontProperties();
                fp.putProperty(1700, new StringProperty("Arial"));
                fp.putProperty(1701, BooleanProperty.TRUE);
                fp.putProperty(1702, IntProperty.create(2));
                fp.putProperty(1707, IntProperty.create(2));
                fp.putProperty(1703, IntProperty.create(0));
                fp.putProperty(1704, new PanoseProperty(new byte[0]));
                // Only the seven branches from Arial to Verdana set property 1705; the later
                // branches leave it unset.
                fp.putProperty(1705, new FontSignatureProperty(arialSignature));

                // The index from addFont is returned directly, so callers need no second lookup.
                pos = addFont(fp);
            }
        }
        else
            if ("Calibri".equals(name))
            {
                pos = indexOfName("Calibri");
                if (pos == -1)
                {
                    FontProperties fp = new FontProperties();
                    fp.putProperty(1700, new StringProperty("Calibri"));
                    fp.putProperty(1701, BooleanProperty.TRUE);
                    fp.putProperty(1702, IntProperty.create(2));
                    fp.putProperty(1707, IntProperty.create(2));
                    fp.putProperty(1703, IntProperty.create(0));
                    fp.putProperty(1704, new PanoseProperty(new byte[0]));
                    fp.putProperty(1705, new FontSignatureProperty(calibriSignature));

                    pos = addFont(fp);
                }
            }
            else
                if ("Cambria".equals(name))
                {
                    pos = indexOfName("Cambria");
                    if (pos == -1)
                    {
                        FontProperties fp = new FontProperties();
                        fp.putProperty(1700, new StringProperty("Cambria"));
                        fp.putProperty(1701, BooleanProperty.TRUE);
                        // Cambria differs from Calibri only in 1702, which is 1 here instead of 2,
                        // and in its signature constant.
                        fp.putProperty(1702, IntProperty.create(1));
                        fp.putProperty(1707, IntProperty.create(2));
                        fp.putProperty(1703, IntProperty.create(0));
                        fp.putProperty(1704, new PanoseProperty(new byte[0]));
                        fp.putProperty(1705, new FontSignatureProperty(cambriaSignature));

                        pos = addFont(fp);
                    }
                }
                else
                    if ("Courier New".equals(name))
                    {
                        pos = indexOfName("Courier New");
                        if (pos == -1)
                        {
                            FontProperties fp = new FontProperties();
                            fp.putProperty(1700, new StringProperty("Courier New"));
                            fp.putProperty(1701, BooleanProperty.TRUE);
                            fp.putProperty(1702, IntProperty.create(3));
                            // Courier New is the only preset with 1707 set to 1; every other
                            // branch uses 2.
                            fp.putProperty(1707, IntProperty.create(1));
                            fp.putProperty(1703, IntProperty.create(0));
                            fp.putProperty(1704, new PanoseProperty(new byte[0]));
                            fp.putProperty(1705, new FontSignatureProperty(courierNewSignature));

                            pos = addFont(fp);
                        }
                    }
                    else
                        if ("Times New Roman".equals(name))
                        {
                            pos = indexOfName("Times New Roman");
                            if (pos == -1)
                            {
                                FontProperties fp = new FontProperties();
                                fp.putProperty(1700, new StringProperty("Times New Roman"));
                                fp.putProperty(1701, BooleanProperty.TRUE);
                                fp.putProperty(1702, IntProperty.create(1));
                                fp.putProperty(1707, IntProperty.create(2));
                                fp.putProperty(1703, IntProperty.create(0));
                                fp.putProperty(1704, new PanoseProperty(new byte[0]));
                                fp.putProperty(1705, new FontSignatureProperty(timesNewRomanSignature));

                                pos = addFont(fp);
                            }
                        }
                        else
                            if ("Tahoma".equals(name))
                            {
                                pos = indexOfName("Tahoma");
                                if (pos == -1)
                                {
                                    FontProperties fp = new FontProperties();
                                    fp.putProperty(1700, new StringProperty("Tahoma"));
                                    fp.putProperty(1701, BooleanProperty.TRUE);
                                    fp.putProperty(1702, IntProperty.create(1));
                                    fp.putProperty(1707, IntProperty.create(2));
                                    fp.putProperty(1703, IntProperty.create(0));
                                    fp.putProperty(1704, new PanoseProperty(new byte[0]));
                                    fp.putProperty(1705, new FontSignatureProperty(tahomaSignature));

                                    pos = addFont(fp);
                                }
                            }
                            else
                                if ("Verdana".equals(name))
                                {
                                    pos = indexOfName("Verdana");
                                    if (pos == -1)
                                    {
                                        FontProperties fp = new FontProperties();
                                        fp.putProperty(1700, new StringProperty("Verdana"));
                                        fp.putProperty(1701, BooleanProperty.TRUE);
                                        fp.putProperty(1702, IntProperty.create(1));
                                        fp.putProperty(1707, IntProperty.create(2));
                                        fp.putProperty(1703, IntProperty.create(0));
                                        fp.putProperty(1704, new PanoseProperty(new byte[0]));
                                        fp.putProperty(1705, new FontSignatureProperty(verdanaSignature));

                                        pos = addFont(fp);
                                    }
                                }
                                else
                                    if ("Symbol".equals(name))
                                    {
                                        pos = indexOfName("Symbol");
                                        if (pos == -1)
                                        {
                                            FontProperties fp = new FontProperties();
                                            fp.putProperty(1700, new StringProperty("Symbol"));
                                            // Symbol and Wingdings are the only presets with 1701
                                            // FALSE and 1703 set to 2.
                                            fp.putProperty(1701, BooleanProperty.FALSE);
                                            fp.putProperty(1702, IntProperty.create(1));
                                            fp.putProperty(1707, IntProperty.create(2));
                                            fp.putProperty(1703, IntProperty.create(2));
                                            fp.putProperty(1704, new PanoseProperty(new byte[0]));

                                            pos = addFont(fp);
                                        }
                                    }
                                    else
                                        if ("Wingdings".equals(name))
                                        {
                                            pos = indexOfName("Wingdings");
                                            if (pos == -1)
                                            {
                                                FontProperties fp = new FontProperties();
                                                fp.putProperty(1700, new StringProperty("Wingdings"));
                                                fp.putProperty(1701, BooleanProperty.FALSE);
                                                fp.putProperty(1702, IntProperty.create(0));
                                                fp.putProperty(1707, IntProperty.create(2));
                                                fp.putProperty(1703, IntProperty.create(2));
                                                // Wingdings is the only preset whose panose array is
                                                // non-empty; its ten bytes are stored as written.
                                                fp.putProperty(1704, new PanoseProperty(new byte[]{5, 0, 0, 0, 0, 0, 0, 0, 0, 0}));

                                                pos = addFont(fp);
                                            }
                                        }
                                        else
                                            if ("Arial Narrow".equals(name))
                                            {
                                                // addDefaultFonts reaches the last four branches
                                                // only at license level 2, but any caller can ensure
                                                // them directly.
                                                pos = indexOfName("Arial Narrow");
                                                if (pos == -1)
                                                {
                                                    FontProperties fp = new FontProperties();
                                                    fp.putProperty(1700, new StringProperty("Arial Narrow"));
                                                    fp.putProperty(1701, BooleanProperty.TRUE);
                                                    fp.putProperty(1702, IntProperty.create(2));
                                                    fp.putProperty(1707, IntProperty.create(2));
                                                    fp.putProperty(1703, IntProperty.create(0));
                                                    fp.putProperty(1704, new PanoseProperty(new byte[0]));

                                                    pos = addFont(fp);
                                                }
                                            }
                                            else
                                                if ("Comic Sans MS".equals(name))
                                                {
                                                    pos = indexOfName("Comic Sans MS");
                                                    if (pos == -1)
                                                    {
                                                        FontProperties fp = new FontProperties();
                                                        fp.putProperty(1700, new StringProperty("Comic Sans MS"));
                                                        fp.putProperty(1701, BooleanProperty.TRUE);
                                                        fp.putProperty(1702, IntProperty.create(4));
                                                        fp.putProperty(1707, IntProperty.create(2));
                                                        fp.putProperty(1703, IntProperty.create(0));
                                                        fp.putProperty(1704, new PanoseProperty(new byte[0]));

                                                        pos = addFont(fp);
                                                    }
                                                }
                                                else
                                                    if ("Georgia".equals(name))
                                                    {
                                                        pos = indexOfName("Georgia");
                                                        if (pos == -1)
                                                        {
                                                            FontProperties fp = new FontProperties();
                                                            fp.putProperty(1700, new StringProperty("Georgia"));
                                                            fp.putProperty(1701, BooleanProperty.TRUE);
                                                            fp.putProperty(1702, IntProperty.create(1));
                                                            fp.putProperty(1707, IntProperty.create(2));
                                                            fp.putProperty(1703, IntProperty.create(0));
                                                            fp.putProperty(1704, new PanoseProperty(new byte[0]));

                                                            pos = addFont(fp);
                                                        }
                                                    }
                                                    else
                                                        if ("Palace Script MT".equals(name))
                                                        {
                                                            pos = indexOfName("Palace Script MT");
                                                            if (pos == -1)
                                                            {
                                                                FontProperties fp = new FontProperties();
                                                                fp.putProperty(1700, new StringProperty("Palace Script MT"));
                                                                fp.putProperty(1701, BooleanProperty.TRUE);
                                                                fp.putProperty(1702, IntProperty.create(0));
                                                                fp.putProperty(1707, IntProperty.create(2));
                                                                fp.putProperty(1703, IntProperty.create(0));
                                                                fp.putProperty(1704, new PanoseProperty(new byte[0]));

                                                                pos = addFont(fp);
                                                            }
                                                        }

        // Index of the existing or new entry, or -1 for an unrecognised name.
        return pos;
    }

    /**
     * Seeds the list: nine presets always, four more when LicenseManager reports level 2, then any
     * names UserFontsManager supplies. The presets go through ensureFont, so calling this again
     * does not duplicate them; user-supplied names are handed to addFont with no lookup in this
     * method.
     */
    public void addDefaultFonts()
    {
        ensureFont("Arial");
        ensureFont("Calibri");
        ensureFont("Cambria");
        ensureFont("Courier New");
        ensureFont("Times New Roman");
        ensureFont("Tahoma");
        ensureFont("Verdana");
        ensureFont("Symbol");
        ensureFont("Wingdings");

        // Only level 2 adds Arial Narrow, Comic Sans MS, Georgia and Palace Script MT; any other
        // level skips them.
        if (LicenseManager.getInstance().getLicenseLevel() == 2)
        {
            ensureFont("Arial Narrow");
            ensureFont("Comic Sans MS");
            ensureFont("Georgia");
            ensureFont("Palace Script MT");
        }

        // add the fonts provided by the user fonts manager
        ArrayList defaultFontNames = UserFontsManager.getDefaultFontNames();
        // A null list means there are no user fonts and is skipped; an empty list adds nothing.
        if (defaultFontNames != null)
        {
            // The raw list is cast to ArrayList<String>, so each element must be a String, or the
            // loop throws ClassCastException when it reaches that element.
            for (String fontName : (ArrayList<String>)defaultFontNames)
            {
                // User fonts get only the name property; none of the preset values under 1701 to
                // 1707 are set.
                FontProperties fp = new FontProperties();
                fp.putProperty(1700, new StringProperty(fontName));

                addFont(fp);
            }
        }
    }

    /**
     * Returns whatever index addObject reports and, unlike ensureFont, does no name lookup of its
     * own.
     */
    public int addFont(ElementProperties obj)
    {
        return addObject(obj);
    }

    /**
     * Maps an index to a font name and falls back to "Verdana" when getObject yields null for that
     * index. A stored entry is expected to have property 1700 set; the assert checks this only
     * when assertions are enabled.
     */
    public String getFontName(int index)
    {
        ElementProperties fp = (ElementProperties)getObject(index);
        if (fp == null)
            return "Verdana";

        StringProperty spName = (StringProperty)fp.getPropertyIfSet(1700);
        assert spName != null;

        return spName.getValue();
    }

    /**
     * Passes through whatever getObject returns for the index, including null.
     */
    public ElementProperties getFontProperties(int index)
    {
        return (ElementProperties)getObject(index);
    }

    public int indexOfName(String fontName)
    {
        return indexOfKey(fontName);
    }

    /**
     * Builds a fresh array holding every stored name, in the order the protected _objects
     * collection iterates, then sorts it in place. Each entry must have property 1700 set, because
     * the value is read here without the "Unknown Font" fallback that nameOf uses.
     */
    public String[] getSortedFontNames()
    {
        String[] fontNames = new String[_objects.size()];

        // i advances together with the iterator in the for update, so each element lands in the
        // next free slot of fontNames.
        int i = 0;
        for (Iterator it = _objects.iterator(); it.hasNext(); i++)
        {
            ElementProperties fp = (ElementProperties)it.next();
            fontNames[i] = ((StringProperty)fp.getPropertyIfSet(1700)).getValue();
        }
        // Sorting uses String.compareTo, which is case-sensitive by UTF-16 code: {"Verdana",
        // "arial", "Tahoma"} becomes {"Tahoma", "Verdana", "arial"} because uppercase letters sort
        // before lowercase.
        sortNames(fontNames);

        return fontNames;
    }

    /**
     * Sorts the given array in place, using a comparator class declared inside this method.
     */
    private void sortNames(String[] fontNames)
    {
        class NameComparator
            implements Comparator
        {

            /**
             * Natural String order; a null name throws NullPointerException here.
             */
            public int compare(Object o1, Object o2)
            {
                String s1 = (String)o1;
                String s2 = (String)o2;
                return s1.compareTo(s2);
            }

            /**
             * Any two NameComparator instances count as equal, which matches their identical
             * ordering.
             */
            public boolean equals(Object obj)
            {
                return obj != null && (obj instanceof NameComparator);
            }

            NameComparator()
            {
            }
        }

        NameComparator namecomp = new NameComparator();
        // Arrays.sort with a comparator is stable, so equal names keep the order in which they
        // were collected.
        Arrays.sort(fontNames, namecomp);
    }

    /**
     * Signature constants that ensureFont passes to FontSignatureProperty, each built from two int
     * arrays. arialSignature and timesNewRomanSignature hold the same values, as do
     * calibriSignature and cambriaSignature, but each is a separate instance.
     */
    public static final FontSignatureProperty.FontSignature arialSignature = new FontSignatureProperty.FontSignature(new int[]{
        536881799, 0x80000000, 8, 0
    }, new int[]{
        511, 0
    });
    public static final FontSignatureProperty.FontSignature calibriSignature = new FontSignatureProperty.FontSignature(new int[0], new int[]{
        159, 0
    });
    public static final FontSignatureProperty.FontSignature cambriaSignature = new FontSignatureProperty.FontSignature(new int[0], new int[]{
        159, 0
    });
    public static final FontSignatureProperty.FontSignature courierNewSignature = new FontSignatureProperty.FontSignature(new int[0], new int[]{
        511, 0
    });
    public static final FontSignatureProperty.FontSignature timesNewRomanSignature = new FontSignatureProperty.FontSignature(new int[]{
        536881799, 0x80000000, 8, 0
    }, new int[]{
        511, 0
    });
    /**
     * tahomaSignature differs from the Arial and Times New Roman constants only in its first
     * element.
     */
    public static final FontSignatureProperty.FontSignature tahomaSignature = new FontSignatureProperty.FontSignature(new int[]{
        1627400839, 0x80000000, 8, 0
    }, new int[]{
        511, 0
    });
    /**
     * Like the calibri, cambria and courierNew constants, verdanaSignature passes an empty first
     * array.
     */
    public static final FontSignatureProperty.FontSignature verdanaSignature = new FontSignatureProperty.FontSignature(new int[0], new int[]{
        415, 0
    });
}
