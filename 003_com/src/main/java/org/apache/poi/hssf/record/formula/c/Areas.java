package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.ae;
import org.apache.poi.hssf.record.formula.eval.b;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

/**
 * 计算区域范围，不考虑内容
 * The list of arguments includes area references
 */
public class Areas implements Function {

	/**
	 * 由于Count函数返回关于区域，忽略所有细胞形式的内容
	 * 
	 * @param     args         主要参数，区域引用
	 * @param     srcRowIndex  row index of source cell including relative addresses
	 * @param     srcColumnIndex  source cell column index
	 *
	 * @return function result value
	 */
	@Override
	public k a(k[] args, int srcRowIndex, short srcColumnIndex) {
		// Each b or ae argument adds exactly one, whatever it holds. Null entries and other kinds
		// are skipped. Null or empty args give x.eBO.
		k retval;
		if (args == null) {
			retval = x.eBO;
		} else {
			int length = args.length;
			
			if (length <= 0) {
				retval = x.eBO;
			} else {
				int acc = 0;
				for (int i=0;i<length;i++) {
					k arg = args[i];
					if( arg == null ) {
						// ignore missing values
					} else if (arg instanceof b) {
						acc++;
					}else if (arg instanceof ae) {
						 acc++;
					}
					else {
						// other values are not counted
					}
				}
				retval = new x(acc);
			}
		}
		return retval;
	}
	
}
