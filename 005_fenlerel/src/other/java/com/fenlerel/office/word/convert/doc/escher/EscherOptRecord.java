/*
 * Holds a set of property entries keyed by property id, where the header's version field serves as
 * the entry count. Each entry has a fixed part and optional complex data. read takes all fixed
 * parts first and then each entry's complex data, and write keeps the same two-pass order.
 */
package com.fenlerel.office.word.convert.doc.escher;

import com.fenlerel.office.word.convert.doc.IOLEDataStream;
import com.fenlerel.office.word.convert.doc.escher.officeart.OfficeArtFOPTE;
import com.fenlerel.office.word.convert.doc.DocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;
import com.fenlerel.util.SerializableSparseArray;

public class EscherOptRecord extends EscherRecord
{
	private static final long			serialVersionUID	= -5222747900290312632L;

	protected SerializableSparseArray<OfficeArtFOPTE>	_options			= new SerializableSparseArray<OfficeArtFOPTE>();

	public EscherOptRecord(EscherHeader header)
	{
		super(header);
	}

	@Override
	public int getDataSize()
	{
		int total = 0;
		for (int i = 0; i < _options.size(); i++)
		{
			OfficeArtFOPTE op = _options.valueAt(i);
			total += op.getSize();
		}
		return total;
	}

	public void addOption(OfficeArtFOPTE opt)
	{
		// Only a new id bumps the count in the version field and grows the header size; replacing
		// an existing id changes neither.
		if (_options.get(opt.getPropertyId()) == null)
		{
			_header.setVersion((short) (_header.getVersion() + 1));
			_header.setSize(_header.getSize() + opt.getSize());
		}
		_options.put(opt.getPropertyId(), opt);
	}

	@Override
	public void read(DocumentStream inputStream)
	{
		long complexStartPosition = 0;
		for (int i = 0; i < _header.getVersion(); i++)
		{
			OfficeArtFOPTE opt = new OfficeArtFOPTE();
			opt.read(inputStream);
			_options.put(opt.getPropertyId(), opt);
			complexStartPosition += opt.getComplexSize();
		}

		long pos = inputStream.readLong();
		// Complex data counts as present only when the long read here is larger than the summed
		// complex sizes of the entries.
		boolean hasComplex = ((pos - complexStartPosition) > 0);

		for (int i = 0; i < _options.size(); i++)
		{
			_options.valueAt(i).readComplexData(inputStream, hasComplex);
		}

		// When readBoolean() returns false, a long byte count follows and that many bytes are
		// skipped.
		if (!inputStream.readBoolean())
		{
			long toSkip = inputStream.readLong();
			inputStream.seek(IOLEDataStream.SeekType.current, toSkip);
		}
	}

	@Override
	public void write(OLEOutputStream2 stream)
	{
		for (int i = 0; i < _options.size(); i++)
		{
			OfficeArtFOPTE opt = _options.valueAt(i);
			opt.write(stream);
		}		

		for (int i = 0; i < _options.size(); i++)
		{
			OfficeArtFOPTE opt = _options.valueAt(i);
			opt.writeComplexData(stream);
		}		
	}

	/**
	 * Returns null when no entry has that id, which addOption relies on.
	 */
	public OfficeArtFOPTE getOption(int key)
	{
		return _options.get(key);
	}

	@Override
	public String toString(String prefix)
	{
		String nl = System.getProperty("line.separator");
		String value = super.toString(prefix);
		prefix += " ";

		for (int i = 0; i < _options.size(); i++)
		{
			OfficeArtFOPTE opt = _options.valueAt(i);
			value += prefix + opt.toString() + nl;
		}

		return value;
	}
}
