/*
 * Holds a list of child records read one after another from the stream and writes them back, each
 * header followed by its body. Reading bounds the stream to each child's declared size.
 */
package com.fenlerel.office.word.convert.doc.escher;

import com.fenlerel.office.word.convert.doc.DocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.util.ArrayList;

public class EscherContainerRecord extends EscherRecord
{
	private static final long	serialVersionUID	= 6717011546954195625L;

	protected ArrayList<EscherRecord>	_childs				= new ArrayList<EscherRecord>();

	public EscherContainerRecord(EscherHeader head)
	{
		super(head);
	}

	public int getChildCount()
	{
		return _childs.size();
	}

	public EscherRecord getChild(int index)
	{
		return _childs.get(index);
	}

	@Override
	public void read(DocumentStream stream)
	{
		// The loop ends as soon as stream.readBoolean() returns true.
		while (true)
		{
			if (stream.readBoolean())
				break;

			EscherHeader header = new EscherHeader(stream);

			// Bounds the stream to this child's declared size. The value setLimit returns is
			// handed back in the finally block, so the outer bound is restored even if the child
			// fails.
			long bytesRemaining = stream.setLimit(stream.position()
					+ header.getSize());
			try
			{
				EscherRecord rec = createChild(header);
				rec.read(stream);
				_childs.add(rec);
			}
			finally
			{
				assert (stream.readBoolean());
				stream.setLimit(bytesRemaining);
			}
		}
	}

	/**
	 * Protected so subclasses can build specific record types; here both containers and leaves
	 * fall back to generic records.
	 */
	protected EscherRecord createChild(EscherHeader header)
	{
		return (header.isContainer()) ? new EscherUnknownContainerRecord(
				header) : new EscherUnknownRecord(header);
	}

	@Override
	public void write(OLEOutputStream2 stream)
	{
		for (EscherRecord e : _childs)
		{
			e.writeHeader(stream);
			e.write(stream);
		}		
	}

	@Override
	public int getDataSize()
	{
		int total = 0;
		// Each child adds its 8-byte header plus its data, so two rectangle children give 2 × 24 =
		// 48.
		for (EscherRecord e : _childs)
			total += e.getTotalSize();
		return total;
	}

	@Override
	public String toString()
	{
		return toString("");
	}

	@Override
	public String toString(String _prefix)
	{
		String nl = System.getProperty("line.separator");
		StringBuffer sb = new StringBuffer();

		if (_childs.size() > 0)
		{
			String prefix = _prefix + "   ";
			for (int i = 0; i < _childs.size(); i++)
			{
				EscherRecord e = _childs.get(i);
				sb.append(prefix + "Child " + i + " : ");
				sb.append(e.toString(prefix));
			}
		}
		return _prefix + getClass().getSimpleName() + ": d:" + getDataSize()
				+ " r:" + getTotalSize() + nl + sb.toString();
	}
}
