/*
 * Splits a cell reference such as "B12" at its first digit into a zero-based row 11 and column 1.
 * isValid stays false when there is no digit or the row part is not an integer.
 */
package com.fenlerel.office.excel.util;

public class CellAddress {
	private boolean valid= false;
	private int _row, _column;

	public CellAddress(String address) {
		for(int i=0; i<address.length(); i++) {
			if(Character.isDigit(address.charAt(i))) {
				valid= true;
				try {
					_row= Integer.parseInt(address.substring(i))-1;
					address= address.toLowerCase();
					_column= 0;
					// "AB3" gives column 27: "a" adds 0, then (0+1)*26 plus 1.
					for(int j=0; j<i; j++) {
						if(j > 0)
							_column= (_column+1)*26;
						_column+= address.charAt(j)-'a';
					}
				}
				catch(NumberFormatException e) {
					valid= false;
				}
				break;
			}
		}
	}

	public int getColumn() {
		return _column;
	}

	public int getRow() {
		return _row;
	}

	public boolean isValid() {
		return valid;
	}
}
