/*
 * Models a group of shapes whose children are shape containers and nested groups, with the first
 * child expected to be the group's own shape. buildShapeIndex makes a one-time map from shape id
 * to the child and its list position, and getIndexedChild looks ids up in that map. addChild (for
 * manual building) and createChildRecord (for parsing) accept only those two child ids.
 */
package com.fenlerel.office.word.convert.doc.escher.officeart;

import java.io.IOException;

import com.fenlerel.office.word.convert.doc.EOFStreamException;

import android.util.Pair;
import android.util.SparseArray;

import com.fenlerel.office.word.convert.doc.escher.EscherContainerRecord;
import com.fenlerel.office.word.convert.doc.escher.EscherHeader;
import com.fenlerel.office.word.convert.doc.escher.EscherRecord;

import java.util.ArrayList;

public class OfficeArtSpgrContainer extends EscherContainerRecord
{
	public final static short RECORD_ID = (short)0xF003;
	private static final long serialVersionUID = 5875257806188711743L;
    
	/**
	 * Stays null until buildShapeIndex runs, so getIndexedChild needs that call first.
	 */
	protected transient SparseArray<Pair<EscherRecord, Integer>> shapeIndex = null;
	
	public OfficeArtSpgrContainer() 
	{
		super(new EscherHeader((byte)0xF, (short)0, RECORD_ID, 0));
	}

    public OfficeArtSpgrContainer(EscherHeader header) {
        super(header);
    }

    public void buildShapeIndex()
    {
        // The index is built only once, so children added afterwards are not indexed.
        if(shapeIndex == null)
        {
            shapeIndex = new SparseArray<Pair<EscherRecord, Integer>>();
            // Starts at 1 because child 0 is the group's own shape. A nested group is keyed by the
            // id of its own first child.
            for(int i = 1; i < _childs.size(); i++)
            {
                EscherRecord rec = _childs.get(i);
                if(rec instanceof OfficeArtSpContainer)
                {
                    OfficeArtSpContainer sp = (OfficeArtSpContainer) rec;
                    // SparseArray.append is fast for ascending ids and behaves like put otherwise,
                    // so a repeated id keeps the later child.
                    shapeIndex.append(sp.getFsp().getSpid(), new Pair<EscherRecord, Integer>(rec, i));
                }
                else if (rec instanceof OfficeArtSpgrContainer)
                {
                    OfficeArtSpgrContainer spgr = (OfficeArtSpgrContainer) rec;
                    shapeIndex.append(spgr.getGroupShapeId(), new Pair<EscherRecord, Integer>(rec, i));
                }
            }
        }
    }
    
    public Pair<EscherRecord, Integer> getIndexedChild(int index)
    {
        // Returns null for an id that is not in the index.
        return shapeIndex.get(index);
    }
	
    public void addChild(EscherRecord child)
    {
        switch ((int)child.getRecordId())
        {
        case OfficeArtSpContainer.RECORD_ID:
        case RECORD_ID:
            _childs.add(child);
            // Grows the header size by the child's full record size, while other ids trip the
            // assert and are dropped.
            _header.setSize(_header.getSize() + child.getRecordSize());
            break;
        default:
            assert false;
            break;
        }
    }

	@Override
	protected EscherRecord createChildRecord(EscherHeader header)
	{
		EscherRecord rec;
		
		switch ((int)header.getRecordId())
		{
		case OfficeArtSpContainer.RECORD_ID:
			rec =  new OfficeArtSpContainer(header);
			break;
		case RECORD_ID:
			rec =  new OfficeArtSpgrContainer(header);
			break;
		default:
			assert false;
			rec = super.createChildRecord(header);
			break;
		}
		return rec;
	}

	public int getBlipIndex()
	{
		// Checks direct shape children only and returns the first result that is not -1. Nested
		// groups are not searched.
		for(int i = 0; i < _childs.size(); i++)
		{
			EscherRecord rec = _childs.get(i);
			
			if(rec instanceof OfficeArtSpContainer)
			{
				OfficeArtSpContainer sp = (OfficeArtSpContainer) rec;
				int pid = sp.getBlipIndex();
				if(pid != -1)
				{
					return pid;
				}
			}
		}
		return -1;		
	}

    public int getFirstShapeId()
    {
        // Returns -1 for an empty group or when child 0 is not a shape, cases where
        // getGroupShapeId would fail instead.
        if ( _childs.size() > 0 )
        {
            EscherRecord rec = _childs.get(0);
            if ( rec instanceof OfficeArtSpContainer )
                return ((OfficeArtSpContainer)rec).getShapeId();
        }
        return -1;
    }

    public ArrayList<EscherRecord> getChildren()
    {
        // Returns the live list, so changes made through it bypass the header size bookkeeping in
        // addChild.
        return _childs;
    }

    public int getGroupShapeId()
    {
        EscherRecord rec = _childs.get(0);
        assert(rec instanceof OfficeArtSpContainer);
        OfficeArtSpContainer spcont = (OfficeArtSpContainer) rec;
        return spcont.getFsp().getSpid();
    }

    /** Adds a shape or nested group (same as addChild). */
    public void addChildRecord(EscherRecord child)
    {
        addChild(child);
    }

    /** Id of the group's own shape, its first child (same as getFirstShapeId). */
    public int getShapeId()
    {
        return getFirstShapeId();
    }
}
