package com.fenlerel.olewriter;

/**
 * The 512-byte header of a compound file (version 3) being laid out: the FAT sector count and the
 * first 109 FAT sector ids, the first directory, mini FAT and DIFAT sectors and their counts.
 */
public class OleHeader
{
	/** FAT sector ids the header itself holds; the others go into DIFAT sectors. */
	private static final int HEADER_FAT_IDS = 109;

	protected byte[] data = new byte[512];

	private int fatCount;
	private int miniFatCount;
	private int difatCount;

	public OleHeader()
	{
		ByteUtil.putInt(data, 0, 0xE011CFD0);
		ByteUtil.putInt(data, 4, 0xE11AB1A1);
		ByteUtil.putShort(data, 24, (short) 0x3E);
		ByteUtil.putShort(data, 26, (short) 3);
		ByteUtil.putShort(data, 28, (short) 0xFFFE);
		ByteUtil.putShort(data, 30, (short) 9);
		ByteUtil.putShort(data, 32, (short) 6);
		ByteUtil.putInt(data, 48, -2);
		ByteUtil.putInt(data, 56, 4096);
		ByteUtil.putInt(data, 60, -2);
		ByteUtil.putInt(data, 68, -2);
		for (int i = 0; i < HEADER_FAT_IDS; i++)
			ByteUtil.putInt(data, 76 + i * 4, -1);
	}

	/** Whether the header still has a free slot for a FAT sector id. */
	public boolean canAddFatSector()
	{
		return fatCount < HEADER_FAT_IDS;
	}

	/** Counts a FAT sector; its id goes into the header while there is a free slot. */
	public void addFatSector(int sectorId)
	{
		if (canAddFatSector())
			ByteUtil.putInt(data, 76 + fatCount * 4, sectorId);
		fatCount++;
		ByteUtil.putInt(data, 44, fatCount);
	}

	/** Counts a DIFAT sector; the first one is linked from the header. */
	public void addDifatSector(int sectorId)
	{
		if (difatCount == 0)
			ByteUtil.putInt(data, 68, sectorId);
		difatCount++;
		ByteUtil.putInt(data, 72, difatCount);
	}

	/** Counts a mini FAT sector; the first one is linked from the header. */
	public void addMiniFatSector(int sectorId)
	{
		if (miniFatCount == 0)
			ByteUtil.putInt(data, 60, sectorId);
		miniFatCount++;
		ByteUtil.putInt(data, 64, miniFatCount);
	}

	public void setFirstDirectorySector(int sectorId)
	{
		ByteUtil.putInt(data, 48, sectorId);
	}
}
