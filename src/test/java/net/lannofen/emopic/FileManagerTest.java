/*
 * Tests how FileManager moves GIF files between a tmp folder and the favourites folder it sits in.
 * SaveToFavorites moves one named file up out of tmp, and SaveAll moves every file in tmp.
 * RemoveFromFavorites deletes a file. Null, empty and directory paths are passed to each call to
 * show that files and folders stay where they are.
 */
package net.lannofen.emopic;

import android.os.Environment;

import net.lannofen.emopic.utils.FileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.*;

/** Favourites live in .emopic/ on external storage; downloads wait in .emopic/tmp/. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {

    /**
     * Writes the text as UTF-8 to dir/name and returns the file, so the moved copy can be compared
     * with what was written.
     */
    private static File write(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return f;
    }

    @Test
    public void favouritesMoveAndRemove() throws Exception {
        File fav = new File(Environment.getExternalStorageDirectory(), ".emopic");
        File tmp = new File(fav, "tmp");
        FileManager.SaveAll(); // no tmp dir yet: nothing happens
        assertTrue(tmp.mkdirs());
        File a = write(tmp, "a.gif", "A");
        write(tmp, "b.gif", "B");
        write(tmp, "c.gif", "C");

        // The file must leave tmp and appear under the same name one level up, with its content
        // "A" unchanged.
        FileManager.SaveToFavorites(a.getPath());
        assertFalse(a.exists());
        assertEquals("A", new String(Files.readAllBytes(new File(fav, "a.gif").toPath()), "UTF-8"));
        FileManager.SaveToFavorites(null);
        FileManager.SaveToFavorites("");
        FileManager.SaveToFavorites(tmp.getPath()); // a directory is not moved
        assertTrue(tmp.isDirectory());

        // SaveAll moves b.gif and c.gif but keeps tmp itself, as the zero-length listing shows.
        FileManager.SaveAll();
        assertEquals(0, tmp.list().length);
        assertTrue(new File(fav, "b.gif").exists() && new File(fav, "c.gif").exists());

        FileManager.RemoveFromFavorites(new File(fav, "a.gif").getPath());
        assertFalse(new File(fav, "a.gif").exists());
        // Null, empty and directory paths given to RemoveFromFavorites delete nothing: both tmp
        // and b.gif survive.
        FileManager.RemoveFromFavorites(null);
        FileManager.RemoveFromFavorites("");
        FileManager.RemoveFromFavorites(tmp.getPath());
        assertTrue(tmp.isDirectory() && new File(fav, "b.gif").exists());
    }
}
