/*
 * Models one shape's container and keeps typed references to its key children: the shape record,
 * group data, primary and tertiary property tables, and the child anchor. createChildRecord builds
 * each child from its header and fills the matching field. When building by hand, addChildRecord
 * appends the child and grows the header size. The typed getters return those cached fields, while
 * getShapeId and getBlipIndex scan the child list instead.
 */
package com.fenlerel.office.word.convert.doc.escher.officeart;

import java.io.IOException;

import com.fenlerel.office.word.convert.doc.EOFStreamException;

import com.fenlerel.office.word.convert.doc.escher.EscherContainerRecord;
import com.fenlerel.office.word.convert.doc.escher.EscherHeader;
import com.fenlerel.office.word.convert.doc.escher.EscherRecord;

public class OfficeArtSpContainer extends EscherContainerRecord
{
	public final static short RECORD_ID = (short)0xF004;
    private static final long serialVersionUID = -4485003113950872753L;
    
	protected OfficeArtFSP _shape;
	protected OfficeArtFSPGR _fsprg;
	protected OfficeArtFOPT _fopt;
	protected OfficeArtChildAnchor _anchor;
	protected OfficeArtTertiaryFOPT _tertiaryFops;
	
	public OfficeArtSpContainer()
	{
		// Creates an empty container with version 0xF and size 0, which addChildRecord grows as
		// children are added.
		super(new EscherHeader((byte)0xF, (short)0, RECORD_ID, 0));
	}

	public OfficeArtSpContainer(EscherHeader header) 
	{
		super(header);
	}

	public void addChildRecord(EscherRecord child)
	{
		// The int cast keeps the sign of the short id, so it still equals the short constants used
		// as case labels.
		switch ((int)child.getRecordId()) 
		{
		case OfficeArtFSP.RECORD_ID:
			_shape = (OfficeArtFSP)child;
			_childs.add(child);
			// The header size must grow by each child's full record size, or the container would
			// report a wrong length.
			_header.setSize(_header.getSize() + child.getRecordSize());
			break;
		case (short)0xF00B:
			_fopt = (OfficeArtFOPT)child;
			_childs.add(child);
			_header.setSize(_header.getSize() + child.getRecordSize());
			break;
		case (short)0xF00F:
			_anchor = (OfficeArtChildAnchor)child;
			_childs.add(child);
			_header.setSize(_header.getSize() + child.getRecordSize());
			break;
		// These ids are stored in the list but get no cached field, so no getter returns them.
		case (short)0xF121: // OfficeArtSecondaryFOPT
		case (short)0xF010: // OfficeArtClientAnchor
		case (short)0xF011: // OfficeArtClientData
		case (short)0xF00D: // OfficeArtClientTextbox
		case OfficeArtFPSPL.RECORD_ID:
			_childs.add(child);
			_header.setSize(_header.getSize() + child.getRecordSize());
			break;
		case (short)0xF009:
			_fsprg = (OfficeArtFSPGR)child;
			_childs.add(child);
			_header.setSize(_header.getSize() + child.getRecordSize());
			break;
		case (short)0xF122:
			_tertiaryFops = (OfficeArtTertiaryFOPT)child;
			_childs.add(child);
			_header.setSize(_header.getSize() + child.getRecordSize());
			break;
		default:
			// Unknown ids are neither stored nor counted in the header size.
			assert false;
			break;
		}
	}

	@Override
	protected EscherRecord createChildRecord(EscherHeader header)
	{
		EscherRecord rec;
		// Each case that assigns a field lets the matching getter return the parsed child. A later
		// record with the same id replaces the earlier reference.
		switch ((int)header.getRecordId())
		{
		case OfficeArtFSP.RECORD_ID:
			_shape = new OfficeArtFSP(header);
			rec = _shape;
			break;
		case (short)0xF00B:
			_fopt = new OfficeArtFOPT(header);
			rec = _fopt;
			break;
		case (short)0xF00F:
			_anchor = new OfficeArtChildAnchor(header);
			rec = _anchor;
			break;
		case (short)0xF121:
			rec = new OfficeArtSecondaryFOPT(header);
			break;
		case (short)0xF010:
			rec = new OfficeArtClientAnchor(header);
			break;
		case (short)0xF011:
			rec = new OfficeArtClientData(header);
			break;
		case (short)0xF00D:
			rec = new OfficeArtClientTextbox(header);
			break;
		case OfficeArtFPSPL.RECORD_ID:
			rec = new OfficeArtFPSPL(header);
			break;
		case (short)0xF009:
			_fsprg = new OfficeArtFSPGR(header);
			rec = _fsprg;
			break;
		case (short)0xF122:
			_tertiaryFops = new OfficeArtTertiaryFOPT(header);
			rec = _tertiaryFops;
			break;
		default:
			assert false;
			rec = super.createChildRecord(header);
			break;
		}
		return rec;
	}

	public int getShapeId()
	{
		// Scans the list for the first OfficeArtFSP and returns -1 if there is none, unlike
		// getFsp, which returns the cached field or null.
		int result = -1;
		for(int i = 0; i < _childs.size(); i++)
		{
			EscherRecord rec = _childs.get(i);
			
			if(rec instanceof OfficeArtFSP)
			{
				result = ((OfficeArtFSP)rec)._spid;
				break;
			}
		}
		return result;
	}

	public int getBlipIndex()
	{
		for(int i = 0; i < _childs.size(); i++)
		{
			EscherRecord rec = _childs.get(i);
			
			if(rec instanceof OfficeArtFOPT)
			{
				OfficeArtFOPT fopt = (OfficeArtFOPT) rec;
				// Returns the operand of property 260 from the first property table that has it,
				// or -1 when none does.
				OfficeArtFOPTE pid = fopt.getOption(260);
				if(pid != null)
				{
					return pid.getOperand();
				}
			}
		}
		return -1;		
	}
	
	
	public OfficeArtFSP getFsp()
	{
		return _shape;
	}

	public OfficeArtFOPT getOpt()
	{
		return _fopt;
	}
	
	public OfficeArtTertiaryFOPT getTertiaryOpt()
	{
		return _tertiaryFops;
	}

	public OfficeArtFSPGR getFspgr()
	{
		return _fsprg;
	}

	public OfficeArtChildAnchor getChildAnchor()
	{
		return _anchor;
	}

	/** The shape's primary property table (same as getOpt). */
	public OfficeArtFOPT getOptions()
	{
		return getOpt();
	}

	/** The shape record (same as getFsp). */
	public OfficeArtFSP getShapeAtom()
	{
		return getFsp();
	}
}
