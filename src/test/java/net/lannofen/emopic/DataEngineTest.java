/*
 * Tests DataEngine's local icon and album store, starting each test with a fresh database. Icons
 * and albums are created with CreateIcon and CreateAlbum and stored with Save or Insert. The tests
 * then check the results through the lookup methods. Lookups by name, keyword, album or linked
 * icon return null rather than an empty list when nothing matches. GetAllIcons, GetAllAlbums and
 * FavoritesIcon instead come back as empty lists.
 */
package net.lannofen.emopic;

import android.app.Activity;
import android.database.sqlite.SQLiteConstraintException;
import android.os.Environment;

import net.lannofen.emopic.dataModel.Album;
import net.lannofen.emopic.dataModel.Icon;
import net.lannofen.emopic.utils.DataEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Date;

import static org.junit.Assert.*;

/** The local store as MainActivity opens it (InitDatabase), used through DataEngine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.Host.class, RealTabHost.Spec.class})
public class DataEngineTest {
    private DataEngine de;
    private Activity act;

    // Runs before each test. The two emptiness checks make a test fail at once if rows from an
    // earlier test are still present.
    @Before
    public void start() throws Exception {
        // The launched activity is kept in act because photoCover needs it to find its external
        // DCIM directory.
        act = App.launch(null);
        de = DataEngine.getInstance();
        assertTrue(de.GetAllIcons().isEmpty()); // a fresh database per test
        assertTrue(de.GetAllAlbums().isEmpty());
    }

    // Builds and saves an icon whose filename comes from its hash: hash h1 gives /f/h1.gif, the
    // value the favourite and cover checks compare against. Passing null for fav leaves isFavorite
    // unset, so the column default applies.
    private Icon icon(String hash, long time, String name, String keywords, Boolean fav) {
        Icon i = de.CreateIcon();
        i.hashValue = hash;
        i.timestamp = new Date(time);
        i.name = name;
        i.keywords = keywords;
        i.isFavorite = fav;
        i.filename = "/f/" + hash + ".gif";
        de.SaveIcon(i);
        return i;
    }

    // One scenario takes an icon and an album through linking, unlinking, renaming and deletion.
    // At each step it checks that the in-memory lists and fresh reads from the store agree.
    @Test
    public void iconsAndAlbumsLinkBothSides() {
        Icon a = icon("h1", 1000, "smile", "cat", null);
        // b is stored with InsertIcon instead of SaveIcon and has no name. The assert below shows
        // that both paths assign an id, and that the later insert gets the larger one.
        Icon b = de.CreateIcon();
        b.hashValue = "h2";
        b.timestamp = new Date(2000);
        de.InsertIcon(b);
        assertTrue(a.id > 0 && b.id > a.id);
        Album al = de.CreateAlbum("fun");
        de.SaveAlbum(al);
        // addIconIntoAlbum updates both sides in memory, al.icons and a.albums, as well as storing
        // the link.
        de.addIconIntoAlbum(a, al);
        de.addIconIntoAlbum(b, al);
        de.addIconIntoAlbum(a, al); // no duplicate
        assertEquals(2, al.icons.size());
        assertEquals(1, a.albums.size());

        // AlbumWithName and IconsWithName build new objects from the database, so these checks
        // test the stored link rows and not just the lists held in a and al.
        Album fresh = de.AlbumWithName("fun");
        assertEquals(al.id, fresh.id);
        assertEquals(2, de.IconsOfAlbum(fresh).size());
        Icon fa = de.IconsWithName("smile").get(0);
        assertEquals("fun", de.AlbumsWithIcon(fa).get(0).name);
        assertFalse(fa.isFavorite); // column default
        assertEquals(new Date(1000), fa.timestamp);

        // Unlinking clears both in-memory lists and the stored row. With a's only album gone,
        // AlbumsWithIcon returns null rather than an empty list.
        de.removeIconFromAlbum(a, al);
        assertEquals(1, al.icons.size());
        assertTrue(a.albums.isEmpty());
        assertEquals("h2", de.IconsOfAlbum(de.AlbumWithName("fun")).get(0).hashValue);
        assertNull(de.AlbumsWithIcon(de.IconsWithName("smile").get(0)));

        // Updates are matched by id. After the rename the old name finds nothing, and the new name
        // finds the same row.
        a.name = "grin";
        de.UpdateIcon(a);
        assertNull(de.IconsWithName("smile"));
        assertEquals(a.id, de.IconsWithName("grin").get(0).id);
        al.name = "joy";
        de.UpdateAlbum(al);
        assertNull(de.AlbumWithName("fun"));
        assertTrue(de.IconExisted("h2"));
        de.DeleteIcon(b);
        assertFalse(de.IconExisted("h2"));
        assertEquals(1, de.GetAllIcons().size());
        assertNull(de.IconsOfAlbum(de.AlbumWithName("joy"))); // join row went with the icon
        // al2 is stored through InsertAlbum, so deleting al leaves exactly one album, identified
        // by its name "two".
        Album al2 = de.CreateAlbum("two");
        de.InsertAlbum(al2);
        de.DeleteAlbum(al);
        assertEquals(1, de.GetAllAlbums().size());
        assertEquals("two", de.GetAllAlbums().get(0).name);
    }

    @Test
    public void rules() {
        // A second icon with hash h1 is rejected with SQLiteConstraintException through both
        // SaveIcon and InsertIcon, and so is an album with a null name. The counts that follow
        // show that none of the failed writes left a row.
        Icon a = icon("h1", 3000, "x", "my cat face", true);
        try {
            icon("h1", 1, "y", null, null);
            fail("same hash saved twice");
        } catch (SQLiteConstraintException expected) {
        }
        Icon dup = de.CreateIcon();
        dup.hashValue = "h1";
        dup.timestamp = new Date();
        try {
            de.InsertIcon(dup);
            fail("same hash inserted twice");
        } catch (SQLiteConstraintException expected) {
        }
        try {
            de.SaveAlbum(de.CreateAlbum(null));
            fail("album without a name");
        } catch (SQLiteConstraintException expected) {
        }
        assertEquals(1, de.GetAllIcons().size());
        assertTrue(de.GetAllAlbums().isEmpty());

        // a has fav true and the keywords "my cat face", so it is the only favourite and the only
        // match for "cat". "dog" matches nothing yet.
        assertTrue(de.FavoritesIcon().get(0).isFavorite);
        assertEquals("/f/h1.gif", de.FavoritesIcon().get(0).filename);
        assertEquals(1, de.IconsWithKeywords("cat").size());
        assertEquals(a.id, de.IconsWithKeywords("cat").get(0).id);
        assertNull(de.IconsWithKeywords("dog"));
        Icon b = icon("h2", 2000, "y", "dog", false);
        icon("h3", 5000, "z", "cat nap", true);
        assertEquals(2, de.FavoritesIcon().size());
        assertEquals(2, de.IconsWithKeywords("cat").size());

        assertEquals("file:///f/h2.gif", de.getCoverForAll());
        assertEquals("file:///f/h3.gif", de.getCoverForFavorites());
        Album al = de.CreateAlbum("al");
        de.SaveAlbum(al);
        // An album with no icons has a null cover. After b is linked, the cover is b's file URI.
        assertNull(de.getCoverForAlbum(de.AlbumWithName("al")));
        de.addIconIntoAlbum(b, al);
        assertEquals("file:///f/h2.gif", de.getCoverForAlbum(de.AlbumWithName("al")));
        // Deleting a removes one favourite. The only remaining "cat" match is then h3, the other
        // favourite, so the favourites list ends up empty and its cover is null.
        de.DeleteIcon(a);
        de.DeleteIcon(de.IconsWithKeywords("cat").get(0));
        assertTrue(de.FavoritesIcon().isEmpty());
        assertNull(de.getCoverForFavorites());
    }

    @Test
    public void photoCover() throws Exception {
        File dcim = act.getExternalFilesDir(Environment.DIRECTORY_DCIM);
        // With nothing in the DCIM files directory, the returned icon's filename is null. Once
        // p.jpg exists, the filename is that file's full path.
        assertNull(de.getCoverForPhoto(act).filename);
        assertTrue(new File(dcim, "p.jpg").createNewFile());
        assertEquals(new File(dcim, "p.jpg").getPath(), de.getCoverForPhoto(act).filename);
    }
}
