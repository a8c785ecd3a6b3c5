/*
 * Converts picture shapes through a single PictureConverter, one at a time, using a queue whose
 * head is the shape being converted. The public a call starts a conversion straight away when the
 * queue is idle and otherwise just appends the shape. onConverted hands the result path to the
 * finished shape, starts the next queued shape, drops any whose conversion fails to start, and
 * releases the converter once the queue runs out. A shape's picture comes either from its own
 * record, copied into a temp file, or from a resource in fhq chosen by the shape's picture index.
 */
package org.apache.poi.hslf.b;

import android.content.Context;
import android.graphics.RectF;

import com.fenlerel.office.PictureConverter;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.tempFiles.TempFileManager2;
import com.fenlerel.util.FileUtils;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.NoSuchElementException;

import org.apache.poi.hslf.model.s;

public class e implements PictureConverter.Listener {
    private Context ase;
    private TempFileManager2 bqP;
    private d fhq;
    private PictureConverter fhp = new PictureConverter(this);
    /**
     * Shared by all queued shapes, so a shape converted later uses the zoom of the most recent
     * call.
     */
    private float _zoom;
    private LinkedList<s> fho = new LinkedList();

    public e(TempFileManager2 tempFiles_, d resources) {
        this.bqP = tempFiles_;
        this.fhq = resources;
    }

    private boolean a(s shape) {
        boolean result = false;
        if (shape != null) {
            f record = shape.bnJ();
            if (record != null) {
                result = a(shape, record);
            } else {
                int pictureIndex = shape.bnH();
                c[] resources = this.fhq.bvg();
                // An index outside the resource list leaves the result false, so the shape is
                // neither queued nor kept.
                if (pictureIndex >= 0 && pictureIndex < resources.length) {
                    c picture = resources[pictureIndex];
                    String primaryImage = picture.af(this.bqP.getTempDir());
                    String secondaryImage = picture.ag(this.bqP.getTempDir());
                    if (!(primaryImage == null || secondaryImage == null)) {
                        RectF bounds = shape.aso();
                        this.fhp.prepare(this.ase);
                        // The target size is the bounds scaled by zoom and truncated, so 200 by
                        // 150 bounds at zoom 1.5 ask for 300 by 225.
                        result = this.fhp.convert(this.ase, secondaryImage, primaryImage, (int) (bounds.width() * this._zoom), (int) (bounds.height() * this._zoom));
                    }
                }
            }
        }
        return result;
    }

    public boolean a(s shape, f record) {
        boolean result = false;
        InputStream inputStream = record.getData();
        File tempFile;
        FileOutputStream outputStream;
        try {
            tempFile = this.bqP.createTempFile();
            outputStream = new FileOutputStream(tempFile);
        } catch (IOException e) {
            e.printStackTrace();
            closeQuietly(inputStream);
            return result;
        }
        try {
            // An early end of data (EOFException) is not a failure; conversion goes on with
            // whatever was copied.
            FileUtils.copy(inputStream, outputStream);
        } catch (EOFException e2) {
        } catch (IOException e22) {
            e22.printStackTrace();
            return result;
        } finally {
            closeQuietly(outputStream);
            closeQuietly(inputStream);
        }
        RectF bounds = shape.aso();
        this.fhp.prepare(this.ase);
        result = this.fhp.convert(this.ase, tempFile.getAbsolutePath(), (int) (bounds.width() * this._zoom), (int) (bounds.height() * this._zoom));
        return result;
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void a(s shape, Context context, float zoom) {
        if (!DebugFlags.skipPictureConversion) {
            if (shape != null) {
                // Only the first context is kept.
                if (this.ase == null) {
                    this.ase = context;
                }
                this._zoom = zoom;
                // Only an idle queue starts a conversion; queued shapes are converted one after another
                if (this.fho.isEmpty()) {
                    if (!a(shape)) {
                        return;
                    }
                }
                // Keeps at most 100 entries by dropping the oldest waiting one.
                if (this.fho.size() >= 100) {
                    // Index 0 stays because it is the shape being converted, which onConverted
                    // removes.
                    this.fho.remove(1);
                }
                this.fho.add(shape);
            }
        }
    }

    @Override
    public void onConverted(String shapePath) {
        s finished = this.fho.remove();
        finished.qC(shapePath);
        try {
            // When the queue empties, getFirst throws NoSuchElementException, which ends the loop
            // and releases the converter.
            for (s next = this.fho.getFirst(); !a(next); next = this.fho.getFirst()) {
                this.fho.remove();
            }
        } catch (NoSuchElementException e) {
            this.fhp.release(this.ase);
        }
    }
}
