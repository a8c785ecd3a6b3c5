/*
 * Models a file information block: base fields handled by FIBAbstractType, followed by four
 * handler blocks of shorts, longs, start/end pairs and version-dependent shorts. A block is either
 * built empty for a given Word version or read from a table stream. In the second case the stream
 * constructor reads the base fields from offset 0, and read then loads the four blocks that follow
 * them and works out the version. write emits the base fields and then the four blocks in that
 * same order, and getSize adds up the same parts. The numbered accessors each pass straight to one
 * slot of the long block or to one half of a pair in the pair block.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.DocumentStream;
import com.fenlerel.office.word.convert.doc.IOLEDataStream;
import com.fenlerel.office.word.convert.doc.types.FIBAbstractType;
import com.fenlerel.olewriter.OLEOutputStream2;

public class FileInformationBlock extends FIBAbstractType implements Cloneable
{
    private static final long serialVersionUID = -5440345872751570923L;
    
    /**
     * Set by the version constructor, or by read from the version-dependent shorts.
     */
    WordVersion _ver;
    /**
     * All four handlers are null after the stream constructor until read runs, and write, getSize,
     * fillDefaults and every numbered accessor dereference them.
     */
    FIBShortHandler _shortHandler;
    FIBLongHandler _longHandler;
    FIBFieldHandler _fieldHandler;
    FIBNewFieldHandler _newFieldHandler;

    /**
     * Returns whatever the version constructor or read last stored; after the stream constructor
     * alone it is word97.
     */
    public WordVersion getWordVersion()
    {
        return _ver;
    }

    /**
     * Each handler gets its empty, version-sized layout, and values stay zero until fillDefaults
     * or the setters fill them.
     */
    public FileInformationBlock(WordVersion aVer)
    {
        _ver = aVer;
        _shortHandler = new FIBShortHandler();
        _longHandler = new FIBLongHandler();
        _fieldHandler = new FIBFieldHandler(aVer);
        _newFieldHandler = new FIBNewFieldHandler(aVer);
    }

    /**
     * Reads only the base fields and assumes word97; read has to run next to load the handlers and
     * set the real version.
     */
    public FileInformationBlock(DocumentStream table)
    {
        table.seek(IOLEDataStream.SeekType.begin, 0l);
        readFields(table);

        _ver = WordVersion.word97;
    }

    /**
     * Replaces all four handlers, so calling it on a block built from a version discards that
     * layout.
     */
    public void read(DocumentStream tableStream)
    {
        // Seeks past the base fields, using the size super.getSize gives, then reads the four
        // blocks in the order write emits them.
        tableStream.seek(IOLEDataStream.SeekType.begin, (long)super.getSize() );
       _shortHandler = new FIBShortHandler();
       _shortHandler.read(tableStream);
       _longHandler = new FIBLongHandler();
       _longHandler.read(tableStream);
       _fieldHandler = new FIBFieldHandler(tableStream);
       _newFieldHandler = new FIBNewFieldHandler(tableStream);

       // The version comes from the version-dependent shorts: no shorts means word97, and a first
       // value of 217 gives word2000, 257 gives word2002, 268 gives word2003, and any other value
       // gives word2007. For example, a count of 2 with first value 257 yields word2002.
       if (_newFieldHandler.getCount() == 0)
           _ver = WordVersion.word97;
       else
       {
           short shVal = _newFieldHandler.getShort(0);
           if (shVal == 217)
                _ver = WordVersion.word2000;
           else if (shVal == 257)
                _ver = WordVersion.word2002;
           else if (shVal == 268)
                _ver = WordVersion.word2003;
           else
                _ver = WordVersion.word2007;
       }
    }

    /**
     * Each numbered pair accessor reads or writes the start or end half of that index's pair; the
     * index must lie below the pair count, or the array access throws.
     */
    public int getFieldStart31()
    {
        return _fieldHandler.getFieldStart(31);
    }

    /**
     * Pair 31 has a getter only for its start; its end can be set but not read back through this
     * class.
     */
    public void setFieldStart31(int start_pos)
    {
          _fieldHandler.setFieldStart(31, start_pos);
    }

    public void setFieldEnd31(int end_pos)
    {
          _fieldHandler.setFieldEnd(31, end_pos);
    }

    public int getFieldStart1()
    {
        return _fieldHandler.getFieldStart(1);
    }

    /**
     * Writes the same start value into pair 0 as well as pair 1, so the two starts stay equal.
     */
    public void setFieldStart1(int start_pos)
    {
        _fieldHandler.setFieldStart(1, start_pos);
        _fieldHandler.setFieldStart(0, start_pos);
    }

    /**
     * Mirrors the end value into pair 0 as well, so the two ends stay equal.
     */
    public void setFieldEnd1(int end_pos)
    {
        _fieldHandler.setFieldEnd(1, end_pos);
        _fieldHandler.setFieldEnd(0, end_pos);
    }

    public int getFieldStart33()
    {
        return _fieldHandler.getFieldStart(33);
    }

    public void setFieldStart33(int start_pos)
    {
          _fieldHandler.setFieldStart(33, start_pos);
    }

    public void setFieldEnd33(int end_pos)
    {
          _fieldHandler.setFieldEnd(33, end_pos);
    }

    /**
     * Both halves of pair 12 can be read and written, as can those of pairs 13, 6, 15, 11 and 73
     * below.
     */
    public int getFieldStart12()
    {
        return _fieldHandler.getFieldStart(12);
    }

    public int getFieldEnd12()
    {
        return _fieldHandler.getFieldEnd(12);
    }

    public void setFieldStart12(int start_pos)
    {
        _fieldHandler.setFieldStart(12, start_pos);
    }

    public void setFieldEnd12(int end_pos)
    {
        _fieldHandler.setFieldEnd(12, end_pos);
    }

    public int getFieldStart13()
    {
        return _fieldHandler.getFieldStart(13);
    }

    public int getFieldEnd13()
    {
        return _fieldHandler.getFieldEnd(13);
    }

    public void setFieldStart13(int start_pos)
    {
        _fieldHandler.setFieldStart(13, start_pos);
    }

    public void setFieldEnd13(int end_pos)
    {
        _fieldHandler.setFieldEnd(13, end_pos);
    }

    public int getFieldStart6()
    {
        return _fieldHandler.getFieldStart(6);
    }

    public int getFieldEnd6()
    {
        return _fieldHandler.getFieldEnd(6);
    }

    public void setFieldStart6(int start_pos)
    {
        _fieldHandler.setFieldStart(6, start_pos);
    }

    public void setFieldEnd6(int end_pos)
    {
        _fieldHandler.setFieldEnd(6, end_pos);
    }

    public int getFieldStart73()
    {
        return _fieldHandler.getFieldStart(73);
    }

    public int getFieldEnd73()
    {
        return _fieldHandler.getFieldEnd(73);
    }

    public void setFieldStart73(int start_pos)
    {
        _fieldHandler.setFieldStart(73, start_pos);
    }

    public void setFieldEnd73(int end_pos)
    {
        _fieldHandler.setFieldEnd(73, end_pos);
    }

    public int getFieldStart74()
    {
        return _fieldHandler.getFieldStart(74);
    }

    public void setFieldStart74(int start_pos)
    {
        _fieldHandler.setFieldStart(74, start_pos);
    }

    public void setFieldEnd74(int end_pos)
    {
        _fieldHandler.setFieldEnd(74, end_pos);
    }


    /**
     * Index 91 needs 92 pairs, which every version-sized table has.
     */
    public void setFieldEnd91(int end_pos)
    {
        _fieldHandler.setFieldEnd(91, end_pos);
    }

    public void setFieldStart91(int start_pos)
    {
        _fieldHandler.setFieldStart(91, start_pos);
    }

    public int getFieldStart15()
    {
        return _fieldHandler.getFieldStart(15);
    }

    public int getFieldEnd15()
    {
        return _fieldHandler.getFieldEnd(15);
    }

    public void setFieldStart15(int start_pos)
    {
        _fieldHandler.setFieldStart(15, start_pos);
    }

    public void setFieldEnd15(int end_pos)
    {
        _fieldHandler.setFieldEnd(15, end_pos);
    }

    public int getFieldStart11()
    {
        return _fieldHandler.getFieldStart(11);
    }

    public int getFieldEnd11()
    {
        return _fieldHandler.getFieldEnd(11);
    }

    public void setFieldStart11(int start_pos)
    {
        _fieldHandler.setFieldStart(11, start_pos);
    }

    public void setFieldEnd11(int end_pos)
    {
        _fieldHandler.setFieldEnd(11, end_pos);
    }

    /**
     * The long accessors address slots 0 to 21 of the 22-int block; slot 0 has only a setter here.
     */
    public void setLong0(int doc_end)
    {
        _longHandler.setLong(0, doc_end);
    }

    /**
     * Slots 3, 4, 5 and 7 to 10 can be read and written through this class, while slots 1, 2, 11,
     * 14 and 17 are touched here only by fillDefaults.
     */
    public int getLong3()
    {
        return _longHandler.getLong(3);
    }

    public void setLong3(int val)
    {
        _longHandler.setLong(3, val);
    }

    public int getLong4()
    {
        return _longHandler.getLong(4);
    }

    public void setLong4(int val)
    {
        _longHandler.setLong(4, val);
    }

    public int getLong5()
    {
        return _longHandler.getLong(5);
    }

    public void setLong5(int val)
    {
        _longHandler.setLong(5, val);
    }

    public int getLong7()
    {
        return _longHandler.getLong(7);
    }

    public void setLong7(int val)
    {
        _longHandler.setLong(7, val);
    }

    public int getLong8()
    {
        return _longHandler.getLong(8);
    }

    public void setLong8(int val)
    {
        _longHandler.setLong(8, val);
    }

    public int getLong9()
    {
        return _longHandler.getLong(9);
    }

    public void setLong9(int val)
    {
        _longHandler.setLong(9, val);
    }

    public int getLong10()
    {
        return _longHandler.getLong(10);
    }

    public void setLong10(int val)
    {
        _longHandler.setLong(10, val);
    }

    /**
     * Pairs 16 to 19 and 48 are set-only here; their values reach the stream through write.
     */
    public void setFieldStart16(int start_pos)
    {
        _fieldHandler.setFieldStart(16, start_pos);
    }

    public void setFieldEnd16(int start_pos)
    {
        _fieldHandler.setFieldEnd(16, start_pos);
    }

    public void setFieldStart18(int start_pos)
    {
        _fieldHandler.setFieldStart(18, start_pos);
    }

    public void setFieldEnd18(int start_pos)
    {
        _fieldHandler.setFieldEnd(18, start_pos);
    }

    public void setFieldStart48(int start_pos)
    {
        _fieldHandler.setFieldStart(48, start_pos);
    }

    public void setFieldEnd48(int start_pos)
    {
        _fieldHandler.setFieldEnd(48, start_pos);
    }

    public void setFieldStart19(int start_pos)
    {
        _fieldHandler.setFieldStart(19, start_pos);
    }

    public void setFieldEnd19(int start_pos)
    {
        _fieldHandler.setFieldEnd(19, start_pos);
    }

    public void setFieldStart17(int start_pos)
    {
        _fieldHandler.setFieldStart(17, start_pos);
    }

    public void setFieldEnd17(int start_pos)
    {
        _fieldHandler.setFieldEnd(17, start_pos);
    }

    /**
     * Pairs 40, 41, 50, 21 to 23, 2, 3, 46, 47, 5, 42, 43, 4 and 36 below have getters and setters
     * for both halves.
     */
    public int getFieldStart40()
    {
        return _fieldHandler.getFieldStart(40);
    }

    public void setFieldStart40(int start_pos)
    {
        _fieldHandler.setFieldStart(40, start_pos);
    }

    public int getFieldEnd40()
    {
        return _fieldHandler.getFieldEnd(40);
    }

    public void setFieldEnd40(int end_pos)
    {
        _fieldHandler.setFieldEnd(40, end_pos);
    }

    public int getFieldStart41()
    {
        return _fieldHandler.getFieldStart(41);
    }

    public void setFieldStart41(int start_pos)
    {
        _fieldHandler.setFieldStart(41, start_pos);
    }

    public int getFieldEnd41()
    {
        return _fieldHandler.getFieldEnd(41);
    }

    public void setFieldEnd41(int end_pos)
    {
        _fieldHandler.setFieldEnd(41, end_pos);
    }

    public int getFieldStart50()
    {
        return _fieldHandler.getFieldStart(50);
    }

    public void setFieldStart50(int start_pos)
    {
        _fieldHandler.setFieldStart(50, start_pos);
    }

    public int getFieldEnd50()
    {
        return _fieldHandler.getFieldEnd(50);
    }

    public void setFieldEnd50(int end_pos)
    {
         _fieldHandler.setFieldEnd(50, end_pos);
    }

    public int getFieldStart21()
    {
        return _fieldHandler.getFieldStart(21);
    }

    public void setFieldStart21(int start_pos)
    {
         _fieldHandler.setFieldStart(21, start_pos);
    }

    public int getFieldEnd21()
    {
        return _fieldHandler.getFieldEnd(21);
    }

    public void setFieldEnd21(int end_pos)
    {
        _fieldHandler.setFieldEnd(21, end_pos);
    }

    public int getFieldStart22()
    {
        return _fieldHandler.getFieldStart(22);
    }

    public void setFieldStart22(int start_pos)
    {
         _fieldHandler.setFieldStart(22, start_pos);
    }

    public int getFieldEnd22()
    {
        return _fieldHandler.getFieldEnd(22);
    }

    public void setFieldEnd22(int end_pos)
    {
        _fieldHandler.setFieldEnd(22, end_pos);
    }

    public int getFieldStart23()
    {
        return _fieldHandler.getFieldStart(23);
    }

    public void setFieldStart23(int start_pos)
    {
         _fieldHandler.setFieldStart(23, start_pos);
    }

    public int getFieldEnd23()
    {
        return _fieldHandler.getFieldEnd(23);
    }

    public void setFieldEnd23(int end_pos)
    {
        _fieldHandler.setFieldEnd(23, end_pos);
    }

    public int getFieldStart2()
    {
        return _fieldHandler.getFieldStart(2);
    }

    public void setFieldStart2(int start_pos)
    {
         _fieldHandler.setFieldStart(2, start_pos);
    }

    public int getFieldEnd2()
    {
        return _fieldHandler.getFieldEnd(2);
    }

    public void setFieldEnd2(int end_pos)
    {
        _fieldHandler.setFieldEnd(2, end_pos);
    }

    public int getFieldStart3()
    {
        return _fieldHandler.getFieldStart(3);
    }

    public void setFieldStart3(int start_pos)
    {
         _fieldHandler.setFieldStart(3, start_pos);
    }

    public int getFieldEnd3()
    {
        return _fieldHandler.getFieldEnd(3);
    }

    public void setFieldEnd3(int end_pos)
    {
        _fieldHandler.setFieldEnd(3, end_pos);
    }

    public int getFieldStart46()
    {
        return _fieldHandler.getFieldStart(46);
    }

    public void setFieldStart46(int start_pos)
    {
         _fieldHandler.setFieldStart(46, start_pos);
    }

    public int getFieldEnd46()
    {
        return _fieldHandler.getFieldEnd(46);
    }

    public void setFieldEnd46(int end_pos)
    {
        _fieldHandler.setFieldEnd(46, end_pos);
    }

    public int getFieldStart47()
    {
        return _fieldHandler.getFieldStart(47);
    }

    public void setFieldStart47(int start_pos)
    {
         _fieldHandler.setFieldStart(47, start_pos);
    }

    public int getFieldEnd47()
    {
        return _fieldHandler.getFieldEnd(47);
    }

    public void setFieldEnd47(int end_pos)
    {
        _fieldHandler.setFieldEnd(47, end_pos);
    }

    public int getFieldStart5()
    {
        return _fieldHandler.getFieldStart(5);
    }

    public void setFieldStart5(int start_pos)
    {
         _fieldHandler.setFieldStart(5, start_pos);
    }

    public int getFieldEnd5()
    {
        return _fieldHandler.getFieldEnd(5);
    }

    public void setFieldEnd5(int end_pos)
    {
        _fieldHandler.setFieldEnd(5, end_pos);
    }

    public int getFieldStart42()
    {
        return _fieldHandler.getFieldStart(42);
    }

    public void setFieldStart42(int start_pos)
    {
         _fieldHandler.setFieldStart(42, start_pos);
    }

    public int getFieldEnd42()
    {
        return _fieldHandler.getFieldEnd(42);
    }

    public void setFieldEnd42(int end_pos)
    {
        _fieldHandler.setFieldEnd(42, end_pos);
    }

    public int getFieldStart43()
    {
        return _fieldHandler.getFieldStart(43);
    }

    public void setFieldStart43(int start_pos)
    {
         _fieldHandler.setFieldStart(43, start_pos);
    }

    public int getFieldEnd43()
    {
        return _fieldHandler.getFieldEnd(43);
    }

    public void setFieldEnd43(int end_pos)
    {
        _fieldHandler.setFieldEnd(43, end_pos);
    }

    public int getFieldStart4()
    {
        return _fieldHandler.getFieldStart(4);
    }

    public void setFieldStart4(int start_pos)
    {
         _fieldHandler.setFieldStart(4, start_pos);
    }

    public int getFieldEnd4()
    {
        return _fieldHandler.getFieldEnd(4);
    }

    public void setFieldEnd4(int end_pos)
    {
        _fieldHandler.setFieldEnd(4, end_pos);
    }

    public int getFieldStart36()
    {
        return _fieldHandler.getFieldStart(36);
    }

    public void setFieldStart36(int start_pos)
    {
         _fieldHandler.setFieldStart(36, start_pos);
    }

    public int getFieldEnd36()
    {
        return _fieldHandler.getFieldEnd(36);
    }

    public void setFieldEnd36(int end_pos)
    {
        _fieldHandler.setFieldEnd(36, end_pos);
    }


    /**
     * Pairs 24, 32, 30, 51, 86 and 94 can be set but not read back through this class.
     */
    public void setFieldEnd24(int end_pos)
    {
        _fieldHandler.setFieldEnd(24, end_pos);
    }
    public void setFieldStart24(int start_pos)
    {
         _fieldHandler.setFieldStart(24, start_pos);
    }
    public void setFieldEnd32(int end_pos)
    {
        _fieldHandler.setFieldEnd(32, end_pos);
    }

    public void setFieldStart32(int start_pos)
    {
         _fieldHandler.setFieldStart(32, start_pos);
    }

    public void setFieldEnd30(int end_pos)
    {
        _fieldHandler.setFieldEnd(30, end_pos);
    }
    public void setFieldStart30(int start_pos)
    {
         _fieldHandler.setFieldStart(30, start_pos);
    }

    public void setFieldEnd51(int end_pos)
    {
        _fieldHandler.setFieldEnd(51, end_pos);
    }
    public void setFieldStart51(int start_pos)
    {
         _fieldHandler.setFieldStart(51, start_pos);
    }

    public int getFieldEnd37()
    {
        return _fieldHandler.getFieldEnd(37);
    }
    public void setFieldEnd37(int end_pos)
    {
        _fieldHandler.setFieldEnd(37, end_pos);
    }
    public int getFieldStart37()
    {
        return _fieldHandler.getFieldStart(37);
    }
    public void setFieldStart37(int start_pos)
    {
         _fieldHandler.setFieldStart(37, start_pos);
    }
    public void setFieldEnd86(int end_pos)
    {
        _fieldHandler.setFieldEnd(86, end_pos);
    }
    public void setFieldStart86(int start_pos)
    {
         _fieldHandler.setFieldStart(86, start_pos);
    }

    /**
     * Index 94 needs 95 pairs, more than the 93 of a word97 table, so it exists only in word2000
     * and later layouts or in a table read with at least 95 pairs.
     */
    public void setFieldEnd94(int end_pos)
    {
        _fieldHandler.setFieldEnd(94, end_pos);
    }

    public void setFieldStart94(int start_pos)
    {
         _fieldHandler.setFieldStart(94, start_pos);
    }

    public int getFieldStart56()
    {
        return _fieldHandler.getFieldStart(56);
    }

    public void setFieldStart56(int start_pos)
    {
        _fieldHandler.setFieldStart(56, start_pos);
    }

    public int getFieldEnd56()
    {
       return _fieldHandler.getFieldEnd(56);
    }

    public void setFieldEnd56(int end_pos)
    {
        _fieldHandler.setFieldEnd(56, end_pos);
    }

    /**
     * Pairs 75, 57, 76 and 59 are set-only, while pair 58, like pair 56, can be read back.
     */
    public void setFieldStart75(int start_pos)
    {
        _fieldHandler.setFieldStart(75, start_pos);
    }

    public void setFieldEnd75(int end_pos)
    {
        _fieldHandler.setFieldEnd(75, end_pos);
    }

    public void setFieldStart57(int start_pos)
    {
        _fieldHandler.setFieldStart(57, start_pos);
    }

    public void setFieldEnd57(int end_pos)
    {
        _fieldHandler.setFieldEnd(57, end_pos);
    }

    public int getFieldStart58()
    {
        return _fieldHandler.getFieldStart(58);
    }

    public void setFieldStart58(int start_pos)
    {
        _fieldHandler.setFieldStart(58, start_pos);
    }

    public int getFieldEnd58()
    {
       return _fieldHandler.getFieldEnd(58);
    }

    public void setFieldEnd58(int end_pos)
    {
        _fieldHandler.setFieldEnd(58, end_pos);
    }

    public void setFieldStart76(int productsign_when_1)
    {
        _fieldHandler.setFieldStart(76, productsign_when_1);
    }

    public void setFieldEnd76(int productsign_when_1)
    {
        _fieldHandler.setFieldEnd(76, productsign_when_1);
    }

    public void setFieldStart59(int start_pos)
    {
        _fieldHandler.setFieldStart(59, start_pos);
    }

    public void setFieldEnd59(int end_pos)
    {
        _fieldHandler.setFieldEnd(59, end_pos);
    }


    /**
     * The order must match read: base fields, 14 shorts, 22 longs, the pair table, then the
     * version-dependent shorts.
     */
    @Override
    public void write(OLEOutputStream2 stream)
    {
        super.write(stream);

        _shortHandler.write(stream);
        _longHandler.write(stream);
        _fieldHandler.write(stream);
        _newFieldHandler.write(stream);
    }

    /**
     * Returns structure size in bytes
     * @return the structure size
     */
    @Override
    public int getSize()
    {
        // Sums the same parts write emits. For word97 that is base size + 30 + 90 + (2 + 93*8 =
        // 746) + (2 + 0) = base + 868, and for word2007 it is base + 30 + 90 + 1466 + 18 = base +
        // 1604.
        return super.getSize() + _shortHandler.getStructSize() + _longHandler.getStructSize() + _fieldHandler.getStructSize() + 2 + 2 * _newFieldHandler.getCount();
    }

    /**
     * Applies the base defaults first, then each handler in write order; the last step writes slot
     * 0 of the version-dependent shorts, so that array must hold at least one value.
     */
    @Override
    public void fillDefaults()
      {
        super.fillDefaults();
        _shortHandler.fillDefaults();
        _longHandler.fillDefaults();
        _fieldHandler.fillDefaults();
        _newFieldHandler.fillDefaults();
      }
}
