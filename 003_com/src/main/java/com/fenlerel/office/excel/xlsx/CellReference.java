/*
 * Parses the cell address at the start of a string such as "$AB$12:C3" into a 1-based column
 * number and a row number. Parsing stops at ':' or at the end of the text.
 */
package com.fenlerel.office.excel.xlsx;

public class CellReference
{
	public String text;
	public boolean valid;
	public int left  = 0;
	public int top   = 0;
	
	public int endPos = 0;
	
	public CellReference(String initStr)
	{
		super();
		
		text  = initStr;
		valid = false;
		
		init();
	}
	
	protected void init()
	{
		valid = false;
		
		final int len = text.length();
		int left = 0;
		int top  = 0;
		
		int state = 0; // 0 - parsing column
		               // 1 - parsing row
		               // 2 - end of ref
		               // 3 - invalid ref
		
		int i = 0;
		char c;
		while (i<len && state<2)
		{
			c = text.charAt(i);
			
			switch(state)
			{
				case 0:
					if (c>='A'&&'Z'>=c)
					{
						// Letters are read as bijective base 26, so "AB" gives 1*26+2 = 28; only
						// uppercase A-Z are accepted.
						left *= (('Z'-'A')+1);
						left += (c-'A')+1;
						i++;
					}				
					else if (c>='0'&&'9'>=c)
						state = 1; // the digit is read again as part of the row
					else if (c=='$')
					{
						// A '$' at index 0 is skipped; a later one moves parsing to the row.
						if (i!=0)
							state = 1;
						i++;
					}
					else
						state = 3;
				break;
				
				case 1:
					if (c>='0'&&'9'>=c)
					{
						top *= 10;
						top += (c-'0');
						i++;
					}
					else if (c==':')
						state = 2;
					else
						state = 3;
				break;				
			};
		}
				
		// On an invalid character, left, top and endPos keep their previous values; otherwise
		// endPos points at the ':' or at the text's length.
		if (state!=3)
		{
			this.left   = left;
			this.top    = top;
			this.endPos = i;
			valid       = true;		
		}
	}
};
