/*
 * Gives an exporter its output file, starts it with a converter, and exposes a converter sink.
 */
package com.fenlerel.office.word.convert;

import java.io.File;

public interface ExportHandler
{
    void setOutputFile(File download);

    boolean startExport(Converter listener);

    Converter getOutputSink();
}
