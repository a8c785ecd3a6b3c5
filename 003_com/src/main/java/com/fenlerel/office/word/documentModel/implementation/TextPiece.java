/*
 * Describes a window of _length characters starting at _start in a shared ITextContent; the
 * sub-piece constructors narrow the window without touching the content, and every accessor adds
 * _start to piece-relative indices.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.word.documentModel.ITextContent;
import com.fenlerel.office.word.documentModel.ILengthProvider;

import java.io.Serializable;

public class TextPiece implements ILengthProvider, Serializable
{
	private static final long serialVersionUID = -5843134402193177389L;
	
	int _length;
	int _start;
	ITextContent _textContent;
	
	public TextPiece(ITextContent textContent, int start, int length)
	{
		_textContent = textContent;
		_start = start;
		_length = length;
	}
	
	/**
	 * Keeps the tail from firstResIdx: a piece at start 10 with length 8 and firstResIdx 3 becomes
	 * start 13, length 5.
	 */
	public TextPiece(TextPiece src, int firstResIdx)
	{
		assert firstResIdx >= 0 && firstResIdx < src._length;
		_start = src._start + firstResIdx;
		_length = src._length - firstResIdx;
		_textContent = src._textContent;
	}
	
	public TextPiece(TextPiece src, int startFrom, int length)
	{
		assert startFrom >= 0 && startFrom < src._length;
		assert length > 0 && startFrom + length <= src._length;
		_start = src._start + startFrom;
		_length = length;
		_textContent = src._textContent;
	}	
	
	@Override
	public int getLength()
	{
		return _length;
	}

	public char charAt(int index)
	{
		assert index < _length;
		return _textContent.charAt(_start +  index);
	}

	public void getChars(int startRes, int endRes, char[] res, int startFrom)
	{
		assert startFrom >= 0 && startFrom < res.length;
		assert startRes >= 0 && startRes <= endRes && endRes <= _length;
		assert endRes - startRes <= res.length - startFrom;
		_textContent.getChars(_start + startRes, _start + endRes, res, startFrom);
	}

	/**
	 * Unlike getChars, the content call here takes a count, end - begin, rather than an end index.
	 */
	public String getString(int begin, int end)
	{
		assert begin < _length && end <= _length;
		return _textContent.getString(_start + begin, end - begin);
	}
	
	/**
	 * Grows the window at its end while _start stays put.
	 */
	public void extend(int charsDeletedCount)
	{
		_length += charsDeletedCount;
	}
}
