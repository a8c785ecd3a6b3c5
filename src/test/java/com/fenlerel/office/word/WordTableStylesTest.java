package com.fenlerel.office.word;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fenlerel.office.word.documentModel.implementation.DocumentModelImpl;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.styles.Styles;
import com.fenlerel.office.word.documentModel.styles.TableStyle;
import com.fenlerel.tempFiles.TempFileManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Tables: a new document loads the built-in table styles (the bundled buildInTableStyles.xml) that
 * the table style dialog offers and View.applyTableStyle copies into the document, with their
 * conditional formats.
 */
@RunWith(RobolectricTestRunner.class)
public class WordTableStylesTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void newDocumentOffersTheBuiltInTableStyles() throws Exception
    {
        // As WordEditor makes a new document: the editor's assets, then updateStyles.
        DocumentModelImpl document = new DocumentModelImpl(new TempFileManager(tmp.newFolder()),
            name -> RuntimeEnvironment.getApplication().getAssets().open(name), false);
        document.updateStyles(false);

        Styles builtIn = document.getSynchronizedStyles();
        int index = builtIn.indexOfStyle("Light Shading");
        assertTrue("no Light Shading among " + builtIn.getStyleCount() + " styles", index != -1);
        TableStyle style = (TableStyle) builtIn.getStyle(index);
        assertTrue(style.getFirstRowFormat().getSpanProps().getBooleanProperty(SpanProperties.BOLD, false));
        assertNotNull(style.getRowBandingFormat1().getCellProps());
        assertTrue(builtIn.getStyle(builtIn.indexOfStyle("Table Grid")) instanceof TableStyle);
    }
}
