/*
 * Writes an image's bytes to a temp file named from a running index and the image's extension,
 * reusing the file when it already exists.
 */
package org.apache.poi.hslf.b;

import com.fenlerel.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class b {
    public static String a(k image, File tempDir, int index) {
        String ext = image.bsx();
        image.bsy();
        // The extension is lowercased and appended directly, so index 3 with extension ".PNG"
        // gives "3.png" in tempDir.
        String imagePath = FileUtils.joinPath(tempDir.getAbsolutePath(), Integer.toString(index) + ext.toLowerCase());
        if (!new File(imagePath).exists()) {
            FileOutputStream stream;
            try {
                stream = new FileOutputStream(imagePath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            }
            try {
                stream.write(image.getData());
            } catch (IOException e2) {
                e2.printStackTrace();
                // A failed write still closes the stream below but makes the method return null.
                imagePath = null;
            }
            try {
                stream.close();
            } catch (IOException e3) {
                e3.printStackTrace();
            }
        }
        return imagePath;
    }
}
