/*
 * Supplies the XLS variant of the chart intent class to the base drawing service, loaded by name
 * through the plugin class loader; any load failure prints the stack trace and returns null.
 */
package com.fenlerel.office.excel;

import com.fenlerel.office.BaseDrawService;
import com.fenlerel.office.ClassLoaderUtils;

public class DrawXlsChartService extends BaseDrawService {
    @Override
    protected Class<?> findIntentClass() {
        Class<?> result = null;

        try {
            ClassLoader classLoader;

            classLoader = ClassLoaderUtils.getPluginClassLoader(this, 1);

            result = classLoader.loadClass("com.fenlerel.office.excel.DrawChartIntentXls");
        }
        catch (Throwable t) {
            t.printStackTrace();
        }

        return result;
    }
}
