package com.fenlerel.office.word;

import static com.fenlerel.office.word.WordEditorScreen.idle;
import static com.fenlerel.office.word.WordEditorScreen.latestDialog;
import static com.fenlerel.office.word.WordEditorScreen.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.fenlerel.office.R;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.styles.TableStyle;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Tables in WordEditor, opened from its launcher: a table inserted from the menu, then Table
 * design offers the built-in table styles (the bundled buildInTableStyles.xml); the one tapped is
 * copied into the document with its conditional formats and given to the table.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WordTableStylesTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void tableDesignGivesTheTableABuiltInStyle() throws Exception
    {
        File file = tmp.newFile("table.txt");
        Files.write(file.toPath(), "Before\nAfter\n".getBytes(StandardCharsets.US_ASCII));
        WordEditor editor = WordEditorScreen.open(file, "text/plain");
        com.fenlerel.office.word.view.View view = editor.getEditorView().wordView;
        view.setSelection(7, 7);
        menu(editor, R.id.menu_insert_table);
        Dialog size = latestDialog();
        assertTrue("table size dialog: " + size, size instanceof TableSizeDialog);
        ((AlertDialog) size).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        int cell = 8;
        assertTrue("a table after Before", editor.document.getTextDocument().getTableLevel(cell) > 0);
        view.setSelection(cell, cell);

        assertTrue(menu(editor, R.id.menu_table_design));
        Dialog design = latestDialog();
        assertTrue("table design: " + design, design instanceof TableStyleDialog);
        ViewGroup grids = (ViewGroup) design.findViewById(R.id.table_style_container);
        GridView predefined = (GridView) grids.getChildAt(grids.getChildCount() - 1);
        int position = -1;
        for (int i = 0; i < predefined.getAdapter().getCount(); i++)
            if ("Light Shading".equals(predefined.getAdapter().getItem(i).toString()))
                position = i;
        assertTrue("Light Shading offered among " + predefined.getAdapter().getCount(), position >= 0);
        predefined.performItemClick(predefined.getAdapter().getView(position, null, predefined), position,
            predefined.getItemIdAtPosition(position));
        idle();

        int styleId = editor.getEditorView().getElementPropertiesAt(TableStyleDialog.propertyIds).getIntProperty(0, -1);
        assertTrue("the table has a style", styleId >= 0);
        TableStyle style = (TableStyle) editor.document.getStyles().getStyle(styleId);
        assertEquals("Light Shading", style.getName());
        assertTrue("its header row is bold", style.getFirstRowFormat().getSpanProps().getBooleanProperty(SpanProperties.BOLD, false));
        assertNotNull("its banded rows have cell properties", style.getRowBandingFormat1().getCellProps());
    }

    /** The dialog's preview of Light List, whose header row is black, draws its first row black, not its first column. */
    @Test
    public void theLightListPreviewDrawsItsHeaderRowBlack() throws Exception
    {
        File file = tmp.newFile("list.txt");
        Files.write(file.toPath(), "Before\nAfter\n".getBytes(StandardCharsets.US_ASCII));
        WordEditor editor = WordEditorScreen.open(file, "text/plain");
        editor.getEditorView().wordView.setSelection(7, 7);
        menu(editor, R.id.menu_insert_table);
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        editor.getEditorView().wordView.setSelection(8, 8);
        assertTrue(menu(editor, R.id.menu_table_design));
        ViewGroup grids = (ViewGroup) latestDialog().findViewById(R.id.table_style_container);
        GridView predefined = (GridView) grids.getChildAt(grids.getChildCount() - 1);
        for (int i = 0; i < predefined.getAdapter().getCount(); i++)
            if ("Light List".equals(predefined.getAdapter().getItem(i).toString()))
            {
                View item = predefined.getAdapter().getView(i, null, predefined);
                item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                item.layout(0, 0, item.getMeasuredWidth(), item.getMeasuredHeight());
                View preview = item.findViewById(R.id.table_style_preview);
                Bitmap bitmap = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
                preview.draw(new Canvas(bitmap));
                int w = bitmap.getWidth(), h = bitmap.getHeight();
                assertEquals("the header row's middle cell", Color.BLACK, bitmap.getPixel(w / 2, h / 8));
                assertEquals("the first column's third cell", Color.WHITE, bitmap.getPixel(w * 8 / 63, h * 22 / 48));
                return;
            }
        throw new AssertionError("Light List not offered");
    }
}
