/*
 * SAX handler that turns a SugarSync XML listing into SugarSyncAccountEntry objects. startElement
 * creates the current entry for workspace, collection, folder, received-share and file elements
 * and reads the paging attributes; characters collects element text; endElement uses that text to
 * fill the current entry's fields, or appends the finished entry to the list. After parsing,
 * getEntries, hasMore and getEndIndex give the entries and paging state.
 */
package com.fenlerel.sugarsync;

import android.net.Uri;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class SugarSyncContentsHandler extends DefaultHandler
{
    private enum NodeType
    {
        UNKNOWN,
        COLLECTION_CONTENTS,
        WORKSPACE,
        COLLECTION,
        FOLDER,
        RECEIVED_SHARE,
        FILE,
        TYPE,
        DISPLAY_NAME,
        SIZE,
        REF,
        DSID,
        SHARED_FOLDER,
        LAST_MODIFIED,
        PRESENT_ON_SERVER
    }    
    
    private SugarSyncAccountEntry currentEntry = null;    
    private ArrayList<SugarSyncAccountEntry> entries;    
    private StringBuilder textBuffer;
    
    private final boolean magicBriefcase;
    private final Uri baseUri;
    /**
     * Maps XML local names to node kinds; names not in the map are skipped in both start and end
     * handlers.
     */
    private final Map<String, NodeType> nodeTypes;
    
    private boolean moreResults = false;
    /**
     * Stays -1 unless an "end" attribute was parsed.
     */
    private int endIndex = -1;
    
    /**
     * Starts true and keeps the value from the most recent presentOnServer element until another
     * one is parsed.
     */
    private boolean presentOnServer = true;
    
    public SugarSyncContentsHandler(Uri baseUri, boolean magicBriefcase)
    {
        super();
        this.baseUri = baseUri;
        textBuffer = new StringBuilder();
        entries = new ArrayList<SugarSyncAccountEntry>();
        this.magicBriefcase = magicBriefcase;
        
        nodeTypes = new HashMap<String, NodeType>();
        nodeTypes.put("collectionContents", NodeType.COLLECTION_CONTENTS);
        nodeTypes.put("workspace", NodeType.WORKSPACE);
        nodeTypes.put("collection", NodeType.COLLECTION);
        nodeTypes.put("folder", NodeType.FOLDER);
        nodeTypes.put("receivedShare", NodeType.RECEIVED_SHARE);
        nodeTypes.put("file", NodeType.FILE);
        nodeTypes.put("type", NodeType.TYPE);
        nodeTypes.put("displayName", NodeType.DISPLAY_NAME);
        nodeTypes.put("size", NodeType.SIZE);
        nodeTypes.put("ref", NodeType.REF);
        nodeTypes.put("dsid", NodeType.DSID);
        nodeTypes.put("sharedFolder", NodeType.SHARED_FOLDER);
        nodeTypes.put("lastModified", NodeType.LAST_MODIFIED);
        nodeTypes.put("presentOnServer", NodeType.PRESENT_ON_SERVER);    
    }
    
    @Override
    public void startElement(
    		String uri, String localName, String name, Attributes attributes) 
    {
        // Lookup uses the local name, so the parser must report local names for any element to be
        // recognised.
        NodeType type = nodeTypes.get(localName);
        if ( type == null )
        	return;
        
        switch (type) {            
        case COLLECTION_CONTENTS:
        {
            String sMore = attributes.getValue(uri, "hasMore");
            if (sMore != null)
                moreResults = Boolean.parseBoolean(sMore);
            String sEnd = attributes.getValue(uri, "end");
            if (sEnd != null)
                endIndex = Integer.parseInt(sEnd);
            break;
        }
        case WORKSPACE:
            currentEntry = new SugarSyncAccountEntry(baseUri, SugarSyncAccountEntry.ResourceType.WORKSPACE);
            break;
        case COLLECTION:
            SugarSyncAccountEntry.ResourceType rt = SugarSyncAccountEntry.ResourceType.UNKNOWN;
            // A "workspace" type gives a workspace entry; every other value is treated as a
            // folder.
            String sType = attributes.getValue(uri, "type");
            if(sType.equals("workspace"))
                rt = SugarSyncAccountEntry.ResourceType.WORKSPACE;
            else 
                rt = SugarSyncAccountEntry.ResourceType.FOLDER;
            currentEntry = new SugarSyncAccountEntry(baseUri, rt);
            
            break;
        case RECEIVED_SHARE:
            currentEntry = new SugarSyncAccountEntry(baseUri, SugarSyncAccountEntry.ResourceType.RECEIVED_SHARE);
            break;
        case FOLDER:
            
            // Folder elements become magic-briefcase entries when the handler was built with that
            // flag.
            if(magicBriefcase)
            	currentEntry = 
                    new SugarSyncAccountEntry(
                        baseUri, SugarSyncAccountEntry.ResourceType.MAGIC_BRIEFCASE);
            else
                currentEntry = 
                    new SugarSyncAccountEntry(
                        baseUri, SugarSyncAccountEntry.ResourceType.FOLDER);
            break;
        case FILE:
            currentEntry = 
                new SugarSyncAccountEntry(
                    baseUri, SugarSyncAccountEntry.ResourceType.FILE);
            break;                
        default:
            break;
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) 
    {
        
        // The buffer is emptied at every end tag, recognised or not, so each element's text is
        // read fresh.
        String data = textBuffer.toString();
        textBuffer.setLength(0);                
        
        NodeType type = nodeTypes.get(localName); 
        if ( type == null )
            return;
        
        switch (type) {
        case WORKSPACE:
        case COLLECTION:
        case RECEIVED_SHARE:
        case FOLDER:
            // Container entries are added regardless of presentOnServer; only files are filtered
            // by it.
            entries.add(currentEntry);
            currentEntry = null;                
            break;
        case FILE:
            // skip files that are reported as not present on the server
            if ( !presentOnServer )
            {
                currentEntry = null;
                break;
            }
            
            entries.add(currentEntry);
            currentEntry = null;
            break;
        case DISPLAY_NAME:
            // Field elements assume they are nested inside an entry element, so currentEntry is
            // set.
            currentEntry.setName(data);
            break;
        case SIZE:
            currentEntry.setSize(Long.parseLong(data));
            break;                
        case REF:
        case SHARED_FOLDER:
        	{
	    		// Keeps only the text after the last slash, e.g. "a/b/c" becomes "c"; text without
	    		// a slash is kept whole.
	    		int posL = data.lastIndexOf("/");
	    		data = data.substring(posL+1);
	    		currentEntry.setRef(data);
        	}
        	break;
        case DSID:
        	{
	    		// Every slash becomes a colon, e.g. "/x/y" becomes ":x:y".
	    		data = data.replace('/', ':');
	    		currentEntry.setRef(data);
        	}
        	break;  
        case LAST_MODIFIED:
            // The pattern expects milliseconds and a numeric zone offset; text that fails to parse
            // leaves the entry's time unchanged.
            SimpleDateFormat formatter = 
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");               
            try{
                Date date = formatter.parse(data);
                currentEntry.setLastModified(date.getTime());
            }
            catch(ParseException e){}
            break;
        case PRESENT_ON_SERVER:
        	// Boolean.valueOf yields true only for "true" in any case; any other text gives false.
        	presentOnServer = Boolean.valueOf(data);
        	break;
        default:
            break;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) 
    {
        if (textBuffer != null) {
            for (int i = start; i < start+length; i++)
                textBuffer.append(ch[i]);
        }
    }
    
    /**
     * The same list instance the handler fills, not a copy.
     */
    public ArrayList<SugarSyncAccountEntry> getEntries()
    {
    	return entries;
    }
    
    public boolean hasMore()
    {
    	return moreResults;
    }
    
    public int getEndIndex()
    {
    	return endIndex;
    }
}
