/*
 * Reads the relationships part that belongs to one package part, deriving from that part's path
 * both the rels entry name and the base path used to resolve targets. Example: for
 * xl/worksheets/sheet1.xml the base path is xl/worksheets/ and the entry opened is
 * xl/worksheets/_rels/sheet1.xml.rels.
 */
package com.fenlerel.office.excel.xlsx;

public class RelsPartHandler extends RelationsHandler {
	protected  String  partPath;

	public RelsPartHandler(String path) {
		super();
		partPath = path;
		if (null!=partPath) {
			int pos = partPath.length();
			if (pos>0) {
				pos--;
				while(pos>=0 && '/'!=partPath.charAt(pos)) {
					pos--;
				}
				// A path with no slash, or with only a leading one, sets no base path.
				if (pos>0) {
						setBasePath(partPath.substring(0,pos+1));
				}
			}
		}
	}

	/* @see com.fenlerel.office.excel.xlsx.BaseSaxHandler#canParse() */
	@Override
	protected boolean canParse() {
		boolean bRes = false;
		if (null!=stream && null!=partPath) {
			int pos = partPath.length();
			if (pos>0) {
				pos--;
				StringBuilder  path = new StringBuilder();
				while(pos>=0 && '/'!=partPath.charAt(pos)) {
					pos--;
				}
				String fileName;
				// Without a directory part, the whole path is used as the file name under _rels/;
				// for example workbook.xml gives _rels/workbook.xml.rels.
				if (pos>0) {
					path.append(partPath.substring(0,pos+1));
					fileName = partPath.substring(pos+1);
				} else {
					fileName = partPath;
				}
				String relsPath  = path.append("_rels/").append(fileName).append(".rels").toString();
				bRes = stream.openEntry(relsPath);
			}
		}
		return bRes;
	}
}
