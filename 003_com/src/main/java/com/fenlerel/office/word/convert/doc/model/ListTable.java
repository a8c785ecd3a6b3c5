/*
 * Collects a document's list definitions and list overrides and moves them between the binary
 * format and the document model. The stream constructor reads the definitions and their levels
 * from one offset and the overrides and their level entries from another. applyToDocument then
 * hands them to a ConverterContext, queuing each level that carries an index to remap, and
 * resolveLevelIds later remaps those queued indexes through the same context. The model
 * constructor instead sorts ElementProperties into templates and overrides by whether property 800
 * is present, for the write methods to serialize. Only the stream constructor creates
 * pendingLevels, so applyToDocument and resolveLevelIds go with tables read from a stream.
 */
package com.fenlerel.office.word.convert.doc.model;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.fenlerel.office.word.convert.doc.ConverterContext;
import com.fenlerel.office.word.convert.doc.EOFStreamException;
import com.fenlerel.office.word.convert.doc.IOLEDataStream;
import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.ListProperties;
import com.fenlerel.office.word.documentModel.properties.LvlDefinitionProperty;
import com.fenlerel.office.word.documentModel.properties.LvlProperties;
import com.fenlerel.olewriter.OLEOutputStream2;

import org.apache.poi.util.POILogFactory;
import org.apache.poi.util.POILogger;

import java.io.IOException;
import java.util.Vector;

public class ListTable
{
    private static POILogger logger;
    static
    {
        logger = POILogFactory.getLogger(ListTable.class);
    }
    /**
     * Definitions read from the stream, keyed by list id; applyToDocument walks them in ascending
     * key order and passes each key to the context.
     */
    SparseArray<ListDefinition> listsById;
    /**
     * The position in this vector is the override number given to applyListOverride and the order
     * in which writeListOverrides emits records.
     */
    Vector<ListInfo> listOverrides;    
    /**
     * Filled only by the model constructor, from elements that lack property 800.
     */
    Vector<ListDefinition> listTemplates;
    /**
     * Maps a model element index to a 1-based override number; only the model constructor creates
     * it.
     */
    SparseIntArray overrideIndexMap;
    
    /**
     * Pairs an index still to be remapped with the LvlProperties that received it, so
     * resolveLevelIds can overwrite property 904 later.
     */
    static class PendingLevel
    {
        int sharedIndex;
        LvlProperties levelProperties;
        public PendingLevel(int sharedIndex, LvlProperties levelProperties)
        {
            super();
            this.sharedIndex = sharedIndex;
            this.levelProperties = levelProperties;
        }
    }
    Vector<PendingLevel> pendingLevels;
    
    /**
     * Reads every definition header before any level and every override record before any level
     * entry, which matches the order writeListTemplates and writeListOverrides emit.
     */
    public ListTable(PoiDocumentStream stream, int off, int lfoOffset) throws EOFStreamException
    {
        listsById = new SparseArray<ListDefinition>();
        listOverrides = new Vector<ListInfo>();
        listTemplates = new Vector<ListDefinition>();
        pendingLevels = new Vector<ListTable.PendingLevel>();
        
        stream.seek(IOLEDataStream.SeekType.begin, off);
        int nList = stream.readUnsignedShort();
        Vector<ListDefinition> listsTmp = new Vector<ListDefinition>();
        for (int i = 0; i < nList; i++)
        {
            ListDefinition currList = new ListDefinition(stream);
            // A later definition with the same id replaces the earlier one in listsById, while
            // listsTmp keeps both, so the levels of each are still consumed from the stream.
            listsById.put(currList.getListId(), currList);
            listsTmp.add(currList);
        }
        
        for (int i = 0; i < nList; i++)
        {
            ListDefinition listDef = listsTmp.elementAt(i); 
            int nLevels = listDef.getLevelCount();
            for (int k = 0; k < nLevels; k++)
            {
                ListLevel level = new ListLevel(stream);
                listDef.setLevel(k, level);
            }
        }
        
        stream.seek(IOLEDataStream.SeekType.begin, lfoOffset);
        int listInfoCount = stream.getInt();
        for (int i = 0; i < listInfoCount; i++)
        {
            ListInfo info = new ListInfo(stream);
            listOverrides.add(info);
        }
        for (int i = 0; i < listInfoCount; i++)
        {
            ListInfo info = listOverrides.elementAt(i);
            int lInfoLevelCount = info.getLevelCount();
            for (int k = 0; k < lInfoLevelCount; k++)
            {
                // skip 0xff padding bytes, then step back onto the first data byte
                while (stream.readByte() == (byte)0xff);
                stream.seek(IOLEDataStream.SeekType.current, -1);
            
                ListLevelEntry levelEntry = new ListLevelEntry(stream);
                info.setLevel(k, levelEntry);
            }
        }
    }
    
    public ListTable(DocumentModel doc, SparseIntArray fontMap)
    {
        listsById = new SparseArray<ListDefinition>();
        listOverrides = new Vector<ListInfo>();
        listTemplates = new Vector<ListDefinition>();
        
        for (int i = 0; i < doc.getElementPropertiesCount(); i++)
        {
            ElementProperties props = doc.getElementProperties(i);
            assert props != null;
            // Property 800 decides the role: without it the element becomes a template, with it an
            // override.
            IntProperty templateCodeProp = (IntProperty)(props.getProperty(800)); 
            if (templateCodeProp == null)
            { 
                ListDefinition list = new ListDefinition(i, props, fontMap, doc.getStyles());
                listTemplates.add(list);
            }
        }
        
        // Override numbers start at 1; for elements template, override, template, override the map
        // becomes 1 to 1 and 3 to 2.
        int listInfoIndex = 1;
        overrideIndexMap = new SparseIntArray();
        for (int i = 0; i < doc.getElementPropertiesCount(); i++)
        {
            ElementProperties props = doc.getElementProperties(i);
            IntProperty templateCodeProp = (IntProperty)(props.getProperty(800));
            if (templateCodeProp != null)
            {    
                listOverrides.add(new ListInfo(props, fontMap, doc.getStyles()));
                overrideIndexMap.put(i, listInfoIndex++);
            }
        }
    }
    
    public int getListTemplateCount()
    {
        return listTemplates.size();
    }

    /**
     * Maps the stored index of every pending level through the context and
     * stores the result on the level's properties.
     */
    public void resolveLevelIds(ConverterContext context)
    {
        // Works through the levels queued by applyToDocument, so it has to run after that method.
        for (int i = 0; i < pendingLevels.size(); i++)
        {
            PendingLevel pendLevel = pendingLevels.get(i);
            
            int fontIndex = context.mapFontIndex(pendLevel.sharedIndex);
            pendLevel.levelProperties.setProperty(904, IntProperty.valueOf(fontIndex));
        }
        pendingLevels = null;
    }
    
    public void applyToDocument(ConverterContext context) throws EOFStreamException 
    {
        for (int i = 0; i < listsById.size(); i++)
        {
            ListDefinition list = listsById.valueAt(i);
            ListProperties listProps = new ListProperties();
            // Property 801 is 0 for a single-level list and 1 otherwise.
            if (list.isSingleLevel())
                listProps.setProperty(801, IntProperty.valueOf(0));
            else
                listProps.setProperty(801, IntProperty.valueOf(1));
            
            ListLevel []listLevels = list.getLevels();
            
            for (int k = 0; k < listLevels.length; k++)
            {
                LvlProperties lvl = listLevels[k].toLvlProperties(context);
                int fontIndex = list.getLevelStart(k);
                // Any value other than 4095 is written to property 904 at once and queued, so
                // resolveLevelIds can replace it with the mapped value.
                if (fontIndex != 4095)
                {
                    pendingLevels.add(new PendingLevel(fontIndex, lvl));
                    lvl.setProperty(904, IntProperty.valueOf(fontIndex));
                }
                listProps.setProperty(ListProperties.levelIds[k], new LvlDefinitionProperty(lvl)); 
            }
            context.applyListProperties(listProps, listsById.keyAt(i));
        }
        int listInfoIndex = 0;
        for (ListInfo listInfo : listOverrides)
        {
            ListProperties listProps = new ListProperties();
            int listIndex = context.getListId(listInfo.getListId()); 
            IntProperty baseListProp = IntProperty.valueOf(listIndex);
            listProps.setProperty(800, baseListProp);
            
            ListLevelEntry []levels = listInfo.getLevels();
            // At most ListProperties.levelIds.length levels are passed on; further entries are
            // ignored.
            for (int i = 0; i < Math.min(levels.length, ListProperties.levelIds.length); i++)
            {
                LvlProperties lvl = levels[i].buildProperties(context);
                listProps.setProperty(ListProperties.levelIds[i], new LvlDefinitionProperty(lvl));
            }
            // Overrides are numbered from 0 here, in vector order.
            context.applyListOverride(listProps, listInfoIndex++);
        }
    }
    @Override
    public boolean equals(Object o)
    {
        return false; 
    }

    /**
     * Writes a count word, every template header, then every template's levels; the returned total
     * covers the word and the headers, and the output of writeLevels is not added to it.
     */
    public int writeListTemplates(OLEOutputStream2 listsStream) throws IOException {
        int streamPos = 0;
        final int nTemplates = listTemplates.size();
        
        listsStream.writeWord(nTemplates);
        streamPos += 2;
        
        for (int i = 0; i < nTemplates; i++)
        {
            streamPos += listTemplates.get(i).write(listsStream);
        }
        
        for (int i = 0; i < nTemplates; i++)
        {
           listTemplates.get(i).writeLevels(listsStream); 
        }
        
        return streamPos;
    }

    /**
     * Writes 0xffff, the template count, 0 and one 0 per template, all as shorts, and returns
     * their size: with 2 templates that is 5 shorts, 10 bytes.
     */
    public int writeListTemplateHeader(OLEOutputStream2 listsStream)  throws IOException{
        
        listsStream.writeShort((short)0xffff);
        listsStream.writeShort((short)listTemplates.size());
        listsStream.writeShort((short)0);
        for (int i = 0; i < listTemplates.size(); i++)
            listsStream.writeShort((short)0);
        
        return (listTemplates.size()+3)*2;
    }
    
    /**
     * Writes the count, each override record, one -1 dword per override, then each override's
     * levels, and returns the total; the four bytes of each -1 are all 0xff, the value the stream
     * constructor skips before each level entry.
     */
    public int writeListOverrides(OLEOutputStream2 overridesStream) throws IOException {

        int streamPos = 0;
        final int nLists = listOverrides.size();
        
        overridesStream.writeDword(nLists);
        streamPos += 4;
        
        for (int i = 0; i < nLists; i++)
        {
            streamPos += listOverrides.get(i).write(overridesStream);
        }
        
        for (int i = 0; i < nLists; i++)
        {
            overridesStream.writeDword(-1);
            streamPos+=4;
        }
        
        for (int i = 0; i < nLists; i++)
        {
            streamPos += listOverrides.get(i).writeLevels(overridesStream);
        }
        
        return streamPos;
    }

    /**
     * Returns the 1-based override number for a model element index, or -1 for any index that was
     * not an override.
     */
    public int getOverrideIndex(int listIndex)
    {
        return overrideIndexMap.get(listIndex, -1);
    }
}
