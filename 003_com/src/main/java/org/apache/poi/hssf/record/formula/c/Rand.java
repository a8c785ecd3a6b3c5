package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

/**
 * 随机数rand
 * 没有任何内容，返回一个 0 到 1 之间的一个随机数
 * 添加任何参数，返回错误值
 */
public class Rand implements Function {


    /**
     * @param     args         one or more args or arg holders
     * @param     srcRowIndex  row index of source cell including relative addresses
     * @param     srcColumnIndex  source cell column index
     *
     * @return function result value
     */
    @Override
    public k a(k[] args, int srcRowIndex, short srcColumnIndex) {
        k retval;
        // Only the zero-argument call draws a value, from Math.random, so it lies in [0, 1); any
        // argument at all yields j.VALUE_INVALID.
        switch (args.length) {
            case 0:
                retval = new x(Math.random());
                break;
            default:
                retval = j.VALUE_INVALID;
                break;
        }
        return retval;
    }
}
