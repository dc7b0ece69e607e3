/*
 * Opens the profile news feed and checks how item art is loaded. One item's art points to a
 * missing file. The test checks that the plant's art is fetched once, cached on disk and then
 * loaded from disk. It also checks that the missing art is not asked for again and that the cache
 * file is not left open.
 */
package com.belratix.base.view;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.belratix.app.GameSession;
import com.belratix.app.R;
import com.belratix.dolphin.activity.ProfileActivity;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;

/** Item art named by URL comes from the server once, then from the disk cache; a missing one leaves the view empty and is asked once. */
@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void giftArtLoadsAndIsCached() throws Exception {
        // Item 4003's art now names a file the server does not have.
        session.server.system().getJSONObject("items").getJSONObject("4003").put("imagePath", "no_such_art.png");
        session.start();
        session.activity.findViewById(R.id.profile_button).performClick();
        ProfileActivity profile = GameSession.page(ProfileActivity.class);
        // The feed list is the first child of the news container.
        ListView feed = (ListView) ((ViewGroup) profile.findViewById(R.id.profile_news)).getChildAt(0);
        GameSession.waitUntil("the news", () -> feed.getCount() == 7);
        View vaseRow = feed.getAdapter().getView(1, null, feed);
        ImageView vase = vaseRow.findViewById(R.id.item_image); // no such art
        ImageView plant = feed.getAdapter().getView(2, null, feed).findViewById(R.id.item_image);
        GameSession.waitUntil("the plant", () -> plant.getDrawable() != null);
        assertNull(vase.getDrawable());
        assertTrue(ImageUtil.getFileForFullUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName("potted_plant.png")).isFile());

        // Counts requests for the missing art so far, so showing the row again can be checked for
        // new ones.
        int asked = Collections.frequency(session.server.calls, "images/no_such_art.png");
        // Passing the old row as the view to reuse shows the vase again.
        feed.getAdapter().getView(1, vaseRow, feed); // shown again: not asked again
        ImageView again = feed.getAdapter().getView(2, null, feed).findViewById(R.id.item_image);
        GameSession.waitUntil("the plant from disk", () -> again.getDrawable() != null);
        // One request in total for the plant, so the second load came from disk.
        assertEquals(1, Collections.frequency(session.server.calls, "images/potted_plant.png"));
        assertEquals(asked, Collections.frequency(session.server.calls, "images/no_such_art.png"));
        // each load read the cache file and left it closed
        String cached = ImageUtil.getFileForFullUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName("potted_plant.png")).getCanonicalPath();
        // /proc/self/fd lists this process's open files; each link resolves to its file's path.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals("left open", cached, fd.getCanonicalPath());
        }
    }
}
