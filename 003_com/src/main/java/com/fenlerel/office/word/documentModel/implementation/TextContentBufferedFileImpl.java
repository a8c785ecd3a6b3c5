package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.word.documentModel.ITextContent;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Text is stored in the file as two bytes per char, high byte first. Reads are cached per thread
 * in blocks of BLOCK_SIZE chars.
 */
public class TextContentBufferedFileImpl implements ITextContent 
{
	private static final long	serialVersionUID	= -1080976653068306723L;

	/**
	 * Example: char 40000 is in block 2 (40000/16384) at offset 7232, and at byte 80000 of the
	 * file.
	 */
	private static final int BLOCK_BITS=14; //16K chars, 32K bytes
	private static final int BLOCK_SIZE=1<<BLOCK_BITS; 
		
	class CharBlock
	{
		char[] chars;
		int blockIndex;
		int length;
		public CharBlock()
		{
			chars=new char[BLOCK_SIZE];
			blockIndex=-1;
			length=0;
		}
	}
	
	int _textLength;
	/**
	 * Transient fields are not restored on deserialization, so setFile must be called before any
	 * read or append.
	 */
	transient RandomAccessFile file;
	transient byte[] byteBuffer;
	transient ThreadLocal<CharBlock> threadBlock;
	transient ArrayList<WeakReference<CharBlock>> blockRefs;
	
	public TextContentBufferedFileImpl(RandomAccessFile file)
	{
		init(file);
	}
	
	private void init(RandomAccessFile file)
	{
		assert file!=null;
		this.file=file;
		// Holds one block of chars as bytes. Reads and appends share it, so it is only used while
		// holding the lock on this.
		this.byteBuffer=new byte[BLOCK_SIZE*2];
		this.threadBlock=new ThreadLocal<CharBlock>();
		blockRefs=new ArrayList<WeakReference<CharBlock>>();
	}
	
	public void appendText(CharSequence txt)
	{
		appendText(txt,0);
	}

	public void setFile(RandomAccessFile file)
	{
		init(file);
	}
		
	public int getLength()
	{
		return _textLength;
	}
	
	protected CharBlock currentBlock()
	{
		CharBlock block=threadBlock.get();
		if(block==null)
		{
			// threadBlock's lock guards blockRefs, which appendText also walks.
			synchronized (threadBlock)
			{
				block=new CharBlock();
				threadBlock.set(block);
				// Weak references let a thread's block be collected. appendText drops the cleared
				// ones.
				blockRefs.add(new WeakReference<CharBlock>(block));
			}
		}
		return block;
	}

		
	public char charAt(int index)
	{
		assert index < _textLength;
		int blockIndex=index/BLOCK_SIZE;
		CharBlock block=currentBlock();
		synchronized (block)
		{
			if(block.blockIndex!=blockIndex)
			{
				loadBlock(block,blockIndex);
			}
			index-=block.blockIndex<<BLOCK_BITS;
			assert index<block.length && index>=0;
			return block.chars[index];
		}
	}
	
	private void loadBlock(CharBlock block,int blockIndex)
	{
		int start=blockIndex<<BLOCK_BITS;
		try
		{
			synchronized (this)
			{
				file.seek(start<<1);
				// The last block may be partial. The length is in chars, and doubled for bytes.
				int length=Math.min(BLOCK_SIZE, _textLength-start);
				file.read(byteBuffer,0,length<<1);
				block.length=0;
				while(block.length<length)	
				{
					int ch1=byteBuffer[(block.length<<1)]&0xFF;
					int ch2=byteBuffer[(block.length<<1)+1]&0xFF;
					block.chars[block.length]=(char)((ch1<<8)+ch2);
					++block.length;
				}
				block.blockIndex=blockIndex;
			}
		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	
	public void appendText(CharSequence txt, int off)
	{
		// threadBlock's lock also keeps appends in order, so each cache extension sees the end
		// left by the previous append.
		synchronized (threadBlock)
		{
		int oldLength;
		synchronized (this)
		{						
			try
			{
				oldLength=_textLength;
				// Writes start at byte 2×_textLength, right after the stored text.
				file.seek(oldLength<<1);
				int bufIndex=0;
				for(int i=off;i<txt.length();++i)
				{
					char ch=txt.charAt(i);
					byteBuffer[bufIndex++]=(byte)(ch>>8);
					byteBuffer[bufIndex++]=(byte)(ch);
					if(bufIndex==byteBuffer.length)
					{
						file.write(byteBuffer);
						bufIndex=0;
					}
				}
				if(bufIndex>0)
					file.write(byteBuffer,0,bufIndex);
			}
			catch(IOException e)
			{
				throw new RuntimeException(e);
			}
			// Length grows only after the file is written, so charAt cannot reach chars that are
			// not yet written.
			_textLength+=txt.length()-off;
		}		
		// extend the cached copies of the last block and drop collected ones
		synchronized (threadBlock)
		{
			// Computed from the old length, so only cached copies of the block holding the current
			// end are extended. Chars past that block are read from the file when their block is
			// loaded.
			// Copies loaded after the length grew already hold the new chars and are skipped.
			int currentBlockIndex=(oldLength/BLOCK_SIZE);
			for(int k=0;k<blockRefs.size();++k)
			{
				CharBlock block=blockRefs.get(k).get();
				if(block!=null)
				{
					synchronized(block)
					{
						if(block.blockIndex!=currentBlockIndex
								|| block.length!=oldLength-(currentBlockIndex<<BLOCK_BITS))
							continue;
						for(int i=off;block.length<BLOCK_SIZE && i<txt.length();)
							block.chars[block.length++]=txt.charAt(i++);
					}
				}
				else
				{
					blockRefs.remove(k);
					--k;
				}
			}
		}
		}
	}
	
	public void flush() throws IOException
	{
		synchronized (this)
		{
			assert file!=null;
			// Forces the written chars down to the storage device.
			file.getFD().sync();
		}
	}
	
	public void getChars(int srcBegin, int srcEnd, char[] dst, int dstBegin)
	{
		assert srcBegin>=0 && srcBegin<=srcEnd && srcEnd<=_textLength;
		assert dstBegin >= 0 && dstBegin<=dst.length;
		assert dst.length-dstBegin >= srcEnd-srcBegin;
		while(srcBegin<srcEnd)
		{
			int blockIndex=srcBegin / BLOCK_SIZE;
			CharBlock block=currentBlock();
			synchronized (block)
			{
				if(block.blockIndex!=blockIndex)
				{
					loadBlock(block,blockIndex);
				}
				int sbase=(block.blockIndex<<BLOCK_BITS);
				int index=srcBegin-sbase;
				// Copies up to the end of the current block or srcEnd. The loop then continues
				// with the next block.
				int count=Math.min(BLOCK_SIZE-index,srcEnd-srcBegin);
				System.arraycopy(block.chars,index,dst,dstBegin,count);
				srcBegin+=count;
				dstBegin+=count;
			}
		}			
	}
	
	public String getString(int startOffset,int length)
	{
		char[] chars=new char[length];
		getChars(startOffset,startOffset+length,chars,0);
		return new String(chars);
	}


}
