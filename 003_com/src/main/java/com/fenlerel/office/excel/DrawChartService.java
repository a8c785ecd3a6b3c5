/*
 * Supplies the chart intent class to the base drawing service by loading it by name through the
 * plugin class loader; any load failure prints the stack trace and returns null instead.
 */
package com.fenlerel.office.excel;

import com.fenlerel.office.BaseDrawService;
import com.fenlerel.office.ClassLoaderUtils;

public class DrawChartService extends BaseDrawService {
    @Override
    protected Class<?> findIntentClass() {
        Class<?> result = null;

        try {
            ClassLoader classLoader;

            classLoader = ClassLoaderUtils.getPluginClassLoader(this, 1);

            result = classLoader.loadClass("com.fenlerel.office.excel.DrawChartIntent");
        }
        catch (Throwable t) {
            t.printStackTrace();
        }

        return result;
    }
}
