package com.fenlerel.office.powerpoint;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.fenlerel.office.powerpoint.save.binary.BinarySlideSaver;
import com.fenlerel.tempFiles.TempFileFactory;
import com.fenlerel.tempFiles.TempFileManager;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.poi.hslf.c.d;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PptRoundTripTest {
    @Test
    public void saveAndReopen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PptResources.init(app);
        TempFileManager tfm = TempFileFactory.createTempFileManager(app, "/x/a.ppt", false);
        File src = new File(tfm.getTempDir(), "in.ppt");
        Files.copy(new File(System.getProperty("user.dir"), "src/main/assets/templates/Blank.ppt").toPath(), src.toPath(), StandardCopyOption.REPLACE_EXISTING);
        d show = new d(new RandomAccessFile(src, "rw"), null, tfm, true);
        int n = show.aRi();
        System.out.println("PPT slides " + n + " size " + show.aRp());
        File out = new File(tfm.getTempDir(), "out.ppt");
        final Throwable[] err = new Throwable[1];
        new BinarySlideSaver(new com.fenlerel.office.powerpoint.save.SlideExporter.SaveListener() {
            public void onStart2() {}
            public void onProgress(int p) {}
            public void onComplete() {}
            public void onError2(Throwable e) { err[0] = e; }
        }, show, src.getPath()).save(out);
        if (err[0] != null) { err[0].printStackTrace(System.out); }
        System.out.println("PPT saved " + out.length());
        TempFileManager tfm2 = TempFileFactory.createTempFileManager(app, "/x/b.ppt", false);
        d again = new d(new RandomAccessFile(out, "rw"), null, tfm2, true);
        System.out.println("PPT reopened slides " + again.aRi());
        assertEquals(n, again.aRi());
    }
}
