/*
 * Converts all list definitions between the model and the binary list tables: abstract lists with
 * their levels, and overrides that point at them. One constructor splits the model's lists into
 * abstract lists and overrides for the write methods. The other reads both tables from a stream at
 * given offsets, after which applyToDocument pushes them into a converter context and
 * resolvePendingStarts, called afterwards, translates level start values through that context.
 * pendingStarts is created only by the stream constructor, so those two methods work only on
 * tables read from a stream.
 */
package com.fenlerel.office.word.convert.doc.model;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.fenlerel.office.word.convert.doc.DocConverterContext;
import com.fenlerel.office.word.convert.doc.DocumentStream;
import com.fenlerel.office.word.convert.doc.IOLEDataStream;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.ListProperties;
import com.fenlerel.office.word.documentModel.properties.LvlDefinitionProperty;
import com.fenlerel.office.word.documentModel.properties.LvlProperties;
import com.fenlerel.olewriter.OLEOutputStream2;

import org.apache.poi.util.POILogFactory;
import org.apache.poi.util.POILogger;

import java.util.Vector;

public class ListTable
{
    SparseArray<AbstractNumbering>     abstractListsById;
    Vector<ListFormatOverride>   listOverrides;
    Vector<AbstractNumbering>          abstractLists;
    SparseIntArray               overrideIndexes;
    Vector<PendingStart>         pendingStarts;
    
    /**
     * Remembers a level property set whose 904 value still holds the raw number from the stream,
     * so it can be replaced once the context can translate it.
     */
    static class PendingStart
    {
        int overrideId;
        LvlProperties properties;
        
        public PendingStart(int id, LvlProperties lvl)
        {
            overrideId = id;
            properties = lvl;
        }
    }

    /**
     * Two passes over the model lists: entries without property 800 become abstract lists with
     * their model index as id, and entries with it become overrides in model order.
     */
    public ListTable(DocumentModel model, SparseIntArray styleIndexes)
    {
        abstractListsById = new SparseArray<AbstractNumbering>();
        listOverrides = new Vector<ListFormatOverride>();
        abstractLists = new Vector<AbstractNumbering>();
        
        for (int i = 0; i < model.getListCount(); i++)
        {    
            ElementProperties props = model.getListProperties(i);
            assert (props != null);
            IntProperty idProp = (IntProperty)props.getPropertyIfSet(800);
        
            if (idProp == null)
            {
                AbstractNumbering list = new AbstractNumbering(i, props, styleIndexes, model.getStyles());
                abstractLists.add(list);
            }
        }
        
        overrideIndexes = new SparseIntArray();
        int overrideIndex = 1;
        
        for (int i = 0; i < model.getListCount(); i++)
        {    
            ElementProperties props = model.getListProperties(i);
            IntProperty prop = (IntProperty)props.getPropertyIfSet(800);
            
            if (prop != null)
            {
                ListFormatOverride listOverride = new ListFormatOverride(props, styleIndexes, model.getStyles());
                listOverrides.add(listOverride);
                // Maps the model index to a 1-based override position; with model list 0 abstract
                // and lists 1 and 2 overrides, the map holds 1→1 and 2→2.
                overrideIndexes.put(i, overrideIndex++);
            }
        }
        
    }
    
    public int getOverrideIndex(int index)
    {
        // Returns -1 for a model index that is not an override, including every abstract list.
        return overrideIndexes.get(index, -1);
    }
    
    /**
     * Writes a 16-bit count, then every 28-byte header, then every list's levels; the result
     * counts only the count and headers, so three lists report 2 + 3 * 28 = 86 whatever the level
     * sizes.
     */
    public int writeAbstractLists(OLEOutputStream2 os)
    {
        int written = 2;
        int listCount = abstractLists.size();
        
        os.writeInt16(listCount);
        
        for (int i = 0;i < listCount; ++i)
        {
            written += abstractLists.get(i).write(os);
        }
        
        for (int i = 0;i < listCount; ++i)
        {
            abstractLists.get(i).writeLevels(os);
        }
        
        return written;
    }
    
    /**
     * Writes -1, the abstract list count and 0, then one zero short per list, 6 + 2n bytes in
     * total.
     */
    public int writeListPlaceholder(OLEOutputStream2 os)
    {
        int written = 0;
        
        os.writeShort((short)-1);
        os.writeShort((short)abstractLists.size());
        os.writeShort((short)0);
        written += 6;
        
        for (int i = 0; i < abstractLists.size(); i++)
        {
            os.writeShort((short)0);
            written += 2;
        }
        
        return written;
    }
    
    /**
     * Writes a 32-bit count, the 16-byte headers, one -1 word per override, then each override's
     * levels; two overrides without levels give 4 + 32 + 8 = 44.
     */
    public int writeListOverrides(OLEOutputStream2 os)
    {
        int written = 4;
        int listCount = listOverrides.size();
        
        os.writeInt(listCount);
        for (int i = 0;i < listCount; ++i)
        {
            written += listOverrides.get(i).write(os);
        }
        for (int i = 0; i < listCount; i++)
        {
           os.writeInt(-1);
           written += 4;
        }
        
        for (int i = 0;i < listCount; ++i)
        {
            written += listOverrides.get(i).writeLevels(os);
        }
        
        return written;
    }
    
    /**
     * Reads abstract lists at listsOffset and overrides at overrideOffset; in each table every
     * header precedes all level records, so levels are attached in a second loop in header order.
     */
    public ListTable(DocumentStream os, int listsOffset, int overrideOffset)
    {
        abstractListsById = new SparseArray<AbstractNumbering>();
        listOverrides = new Vector<ListFormatOverride>();
        abstractLists = new Vector<AbstractNumbering>();
        pendingStarts = new Vector<PendingStart>();
        
        os.seek(IOLEDataStream.SeekType.begin, listsOffset);
        
        int listCount = os.readInt();
        Vector<AbstractNumbering> tempLists = new Vector<AbstractNumbering>();
        
        for (int i = 0; i < listCount; i++)
        {
            AbstractNumbering list = new AbstractNumbering(os);
            // Lists are keyed by their stored id; a repeated id replaces the earlier entry in
            // abstractListsById, though both lists still receive their levels through tempLists.
            abstractListsById.put(list.getListId(), list);
            tempLists.add(list);
        }
        
        for (int i = 0;i < listCount; ++i)
        {
            AbstractNumbering list = tempLists.elementAt(i);
            int levelCount = list.getLevelCount();
            
            for (int j = 0; j < levelCount; j++)
            {
                list.setLevel(j, new ListLevel(os));
            }
        }
        
        os.seek(IOLEDataStream.SeekType.begin, overrideOffset);
        
        int overrideCount = os.getInt();
        
        for (int i = 0; i < overrideCount; i++)
        {    
            ListFormatOverride override = new ListFormatOverride(os);
            listOverrides.add(override);
        }
        
        for (int i = 0; i < overrideCount; i++)
        {   
            ListFormatOverride list = listOverrides.elementAt(i);
            int levelCount = list.getLevelCount();
            
            for (int j = 0; j < levelCount; j++)
            {
                // skip padding bytes before the level record
                while (os.readByte() == (byte) 0xFF)
                {
                    ;
                }
                
                // The loop consumed the first non-0xFF byte, so stepping back one leaves the
                // stream at the start of the level record; this skips the -1 words that
                // writeListOverrides places before the level records.
                os.seek(IOLEDataStream.SeekType.current, -1L);
                list.setOverrideLevel(j, new ListOverrideLevel(os));
            }
        }
    }
    
    /**
     * Every comparison reports unequal.
     */
    public boolean equals(Object obj)
    {
        return false;
    }
    
    /**
     * Must run after applyToDocument: it rewrites each remembered 904 value with
     * context.getStyleIndex of the raw number and then drops the list, so a second call, or a
     * later applyToDocument, throws NullPointerException.
     */
    public void resolvePendingStarts(DocConverterContext context)
    {
        for (int i = 0; i < pendingStarts.size(); i++)
        {    
            PendingStart pending = pendingStarts.get(i);
            int styleId = context.getStyleIndex(pending.overrideId);
            pending.properties.putProperty(904, IntProperty.create(styleId));
        }
        
        pendingStarts = null;
    }
    
    public void applyToDocument(DocConverterContext context)
    {
        ListProperties props;
        
        // SparseArray iterates in ascending key order, so abstract lists reach the context sorted
        // by id.
        for (int i = 0; i < abstractListsById.size(); i++)
        {
            final AbstractNumbering list = abstractListsById.valueAt(i);
            
            props = new ListProperties();
            
            // Single-level lists get 801 = 0 and others 1, the same values the AbstractNumbering
            // property constructor reads back.
            if (list.isSimple())
            {
                props.putProperty(801, IntProperty.create(0));
            }
            else
            {
                props.putProperty(801, IntProperty.create(1));
            }
            
            ListLevel[] levels = list.getLevels();
            
            for (int lvl = 0; lvl < levels.length; lvl++)
            {
                LvlProperties lvlProps = levels[lvl].toProperties(context);
                int start = list.getLevelStart(lvl);
                
                // 4095 means no start value was stored; any other value is put in raw for now and
                // queued for resolvePendingStarts.
                if (start != 4095)
                {
                    pendingStarts.add(new PendingStart(start, lvlProps));
                    lvlProps.putProperty(904, IntProperty.create(start));
                }
                    
                props.putProperty(ListProperties.levelIds[lvl],
                    new LvlDefinitionProperty(lvlProps));
            }
            
            context.applyListProperties(props, abstractListsById.keyAt(i));
        }
        
        int index = 0;
        
        for (ListFormatOverride list: listOverrides)
        {
            props = new ListProperties();
            // The override's stored list id is translated through context.getListId before it goes
            // under 800.
            props.putProperty(800, IntProperty.create(context.getListId(list.getListId())));
            ListOverrideLevel[] levels = list.getOverrideLevels();
            int length = Math.min(levels.length, ListProperties.levelIds.length);
        
            for (int lvl = 0; lvl < length; lvl++)
            {
                LvlProperties lvlProps = levels[lvl].toProperties(context);
                
                props.putProperty(ListProperties.levelIds[lvl],
                    new LvlDefinitionProperty(lvlProps));
            }
            
            // Overrides are numbered by their 0-based position in the table.
            context.applyListLevel(props, index++);
        }
        
    }

    public int getAbstractListCount()
    {
        return abstractLists.size();
    }
    
    private static POILogger LOG = POILogFactory.getLogger(ListTable.class);
}
