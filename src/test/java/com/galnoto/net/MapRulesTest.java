/*
 * Unit tests for the map rules: choosing the map size from screen and heap thresholds, parsing the
 * compressed map-init JSON into a MapLoader's app grid, scraping one store page into an AppItem,
 * and picking which grid cells' icons belong to the view, its one-cell preview ring and its
 * neighbouring blocks. The parse helper deflates JSON and feeds it through LoadMapTask exactly as
 * a MAP_INIT response would go, then fills a MapLoader built with a null argument. The grid tests
 * build a full grid whose icon URL names each cell, so a set of URLs reads as a set of cells.
 */
package com.galnoto.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galnoto.mappick.MapNavigationView;
import com.galnoto.util.ViewBlockHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.DeflaterOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapRulesTest {

    @Test
    public void mapSizeFollowsHeapAndScreenThresholds() {
        // With true, width 800 still gives 500 and 801 gives 1000. With false, the 1000 step
        // starts above 700. The 1500 step starts above 1600 and stays at 1500 even for 3000.
        assertEquals(500, NetworkVariables.getMapSize(800, 480, true));
        assertEquals(1000, NetworkVariables.getMapSize(801, 480, true));
        // A height of 700 with false still gives 500, so only the first argument crossing 700
        // moves the size up.
        assertEquals(500, NetworkVariables.getMapSize(700, 700, false));
        assertEquals(1000, NetworkVariables.getMapSize(701, 480, false));
        assertEquals(1000, NetworkVariables.getMapSize(1600, 1000, false));
        assertEquals(1500, NetworkVariables.getMapSize(1601, 900, false));
        assertEquals(1500, NetworkVariables.getMapSize(1920, 1080, true));
        assertEquals(1500, NetworkVariables.getMapSize(3000, 3000, false));
    }

    private static MapLoader parse(String json) throws IOException {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        // parseResponse reads a zlib-deflated stream, so the JSON is compressed first. Closing the
        // stream in try-with-resources writes the final deflate block before toByteArray is read.
        try (DeflaterOutputStream out = new DeflaterOutputStream(zipped)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        NetworkTask.RequestInfo request = new NetworkTask.RequestInfo(NetworkTask.TaskType.MAP_INIT);
        LoadMapTask task = new LoadMapTask(request);
        task.parseResponse(new ByteArrayInputStream(zipped.toByteArray()));
        MapLoader loader = new MapLoader(null);
        task.setMainEmbeddingArrayFromJsonJACKSON(loader);
        return loader;
    }

    @Test
    public void embeddingPlacesItemsMapsHostsAndCategoriesAndRejectsWhatItCannotUse() throws IOException {
        // A 2 x 3 grid with a host map, a category map and three items; the third item sits in row
        // 2, outside the two rows.
        MapLoader loader = parse("{\"lv\":42,\"n_r\":2,\"n_c\":3,\"h_d\":{\"ic\":\"icons.example:81\"},"
                + "\"c_d\":{\"GAME_CARD\":\"Card\"},\"i_a\":["
                + "{\"r\":1,\"c\":2,\"i\":\"a.b\",\"u\":\"ic/x/a.png\",\"n\":\"AB\",\"a\":4.5,\"e\":\"Me\",\"d\":10,\"o\":3,\"g\":\"GAME_CARD\",\"p\":\"0\"},"
                + "{\"r\":0,\"c\":0,\"i\":\"c.d\",\"u\":\"https://img.example/c.png\",\"n\":\"CD\",\"a\":3.0,\"e\":\"Me\",\"d\":1,\"o\":1,\"g\":\"X\",\"p\":\"1\"},"
                + "{\"r\":2,\"c\":0,\"i\":\"out.of.range\",\"u\":\"\",\"n\":\"O\",\"a\":1.0,\"e\":\"\",\"d\":1,\"o\":1,\"g\":\"\",\"p\":\"0\"}]}");
        NetworkVariables.AppArray apps = loader.getAppArray();
        assertEquals(42, loader.getMapCompositeVersion());
        // Both the composite version of 42 and the map version of 4 come from the same lv of 42.
        assertEquals(4, loader.getMapVersion());
        assertEquals(2, apps.mNumRows);
        assertEquals(3, apps.mNumCols);
        assertEquals("AB", apps.getAppItem(1, 2).app_name);
        assertEquals(4.5f, apps.getAppItem(1, 2).rating, 0f);
        assertEquals("http://icons.example:81/x/a.png", apps.getAppItemIconUrl(1, 2));
        // An absolute https icon URL comes back as http.
        assertEquals("http://img.example/c.png", apps.getAppItemIconUrl(0, 0));
        assertEquals("Card", apps.getFullCategory("GAME_CARD"));
        // A category code missing from c_d is returned as it was given.
        assertEquals("X", apps.getFullCategory("X"));
        assertNull(apps.getAppItem(0, 1));
        // A cell with no item reads as null, but its app id reads as an empty string, not null.
        assertEquals("", apps.getAppId(0, 1));
        // The row-2 item is dropped without failing the parse, since the grid has only rows 0 and
        // 1.
        assertNull(apps.getAppItem(2, 0));
        assertTrue(loader.isAppArrayLoadedFromServer());

        // JSON with only v and no grid leaves the grid empty and marks the array as not loaded
        // from the server.
        MapLoader matched = parse("{\"v\":\"k\"}");
        assertTrue(matched.getAppArray().isEntireAppArrayEmpty());
        assertFalse(matched.isAppArrayLoadedFromServer());

        // Without n_c, nothing is placed at all.
        MapLoader incomplete = parse("{\"lv\":42,\"n_r\":2,\"i_a\":[]}");
        assertTrue(incomplete.getAppArray().isEntireAppArrayEmpty());

        // One item lacking fields such as e, d, o, g and p empties the whole grid, not just that
        // cell.
        MapLoader bad_item = parse("{\"lv\":42,\"n_r\":1,\"n_c\":1,\"i_a\":[{\"r\":0,\"c\":0,\"i\":\"a\",\"u\":\"u\",\"n\":\"A\",\"a\":4}]}");
        assertTrue(bad_item.getAppArray().isEntireAppArrayEmpty());
    }

    @Test
    public void scraperReadsEachFieldOfTheStorePage() {
        String page = "<img class=\"cover-image\" src=\"https://img.example/big.png\" alt=\"Cover art\" aria-hidden=\"true\" itemprop=\"image\">"
                + "<div class=\"document-title\" itemprop=\"name\"> <div>Tom &amp; Jerry</div> </div>"
                + "<a class=\"document-subtitle primary\" href=\"/dev\"> <span itemprop=\"name\">Acme</span> </a> <div class=\"document-subtitle\">"
                + "<span itemprop=\"genre\">Arcade</span><meta content=\"2.99\" itemprop=\"price\">"
                + "<div class=\"score\">n/a</div><div class=\"score\">4.3</div>"
                + "<meta content=\"12,345\" itemprop=\"ratingCount\">"
                + "<div class=\"content\" itemprop=\"numDownloads\"> 1,000 - 5,000 </div>";
        NetworkVariables.AppItem item = new NetworkVariables.AppItem();
        item.app_id = "tom.jerry";
        item.install_count = 7;
        new GooglePlayScraper(null).extractAppInfoItems(page, item);
        // The https icon URL is stored as http, as with the map's own icons.
        assertEquals("http://img.example/big.png", item.icon_url);
        // The &amp; entity is decoded and the whitespace around the name is trimmed.
        assertEquals("Tom & Jerry", item.app_name);
        assertEquals("Acme", item.creator);
        assertEquals("Arcade", item.category);
        assertEquals("2.99", item.price);
        // The rating comes out as 4.3 even though an unparseable n/a score div comes first.
        assertEquals(4.3f, item.rating, 0.0001f);
        assertEquals(12345, item.rating_count);
        // The range 1,000 - 5,000 yields its lower bound, 1000, with the comma removed, and
        // replaces the earlier 7.
        assertEquals(1000, item.install_count);

        NetworkVariables.AppItem untouched = new NetworkVariables.AppItem();
        untouched.app_name = "kept";
        untouched.install_count = 7;
        // An unparseable download count leaves install_count at 7, and fields missing from the
        // page leave app_name as it was.
        new GooglePlayScraper(null).extractAppInfoItems("<div class=\"content\" itemprop=\"numDownloads\">lots</div>", untouched);
        assertEquals("kept", untouched.app_name);
        assertEquals(7, untouched.install_count);
    }

    /**
     * Every cell gets an item whose app id is r.c and icon URL is ur.c, so each URL names exactly
     * one cell.
     */
    private static NetworkVariables.AppArray fullArray(int rows, int cols) {
        NetworkVariables.AppItem[][] items = new NetworkVariables.AppItem[rows][cols];
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++) {
                items[r][c] = new NetworkVariables.AppItem();
                items[r][c].app_id = r + "." + c;
                items[r][c].icon_url = "u" + r + "." + c;
            }
        NetworkVariables.AppArray apps = new NetworkVariables.AppArray();
        apps.mNumRows = rows;
        apps.mNumCols = cols;
        apps.setEntireAppArray(items);
        return apps;
    }

    /**
     * Collecting into a set drops duplicates, so the sizes below count distinct cells.
     */
    private static Set<String> urls(ArrayList<MapNavigationView.IconUrlAndPos> list) {
        Set<String> set = new HashSet<String>();
        for (MapNavigationView.IconUrlAndPos one : list)
            set.add(one.url);
        return set;
    }

    @Test
    public void previewRingAndNeighbourBlocksCoverTheRightCells() {
        NetworkVariables.AppArray apps = fullArray(15, 15);
        ArrayList<MapNavigationView.IconUrlAndPos> view = new ArrayList<MapNavigationView.IconUrlAndPos>();
        ArrayList<MapNavigationView.IconUrlAndPos> preview = new ArrayList<MapNavigationView.IconUrlAndPos>();
        ArrayList<MapNavigationView.IconUrlAndPos> neighbours = new ArrayList<MapNavigationView.IconUrlAndPos>();
        // The view at row 5, col 5, sized 3 x 3, covers rows 5 to 7 and cols 5 to 7: nine cells,
        // ending at u7.7.
        ViewBlockHelper.populateIconUrlInView(5, 5, 3, 3, apps, view);
        ViewBlockHelper.populateIconUrlInPreView(5, 5, 3, 3, 1, apps, preview);
        ViewBlockHelper.populateIconUrlIn4Neighbors(5, 5, 3, 3, 1, apps, neighbours);
        assertEquals(9, urls(view).size());
        assertTrue(urls(view).contains("u7.7"));
        // The one-cell ring is the row above, the row below, the column left and the column right
        // of the block: 4 x 3 = 12 cells. Corners such as u4.4 are left out.
        assertEquals(12, urls(preview).size());
        assertTrue(urls(preview).containsAll(Set.of("u4.5", "u8.7", "u5.4", "u7.8")));
        assertFalse(urls(preview).contains("u4.4"));
        // The neighbour blocks give 24 distinct cells beyond the ring. Ring cells u4.5 and u5.8
        // are absent, while u5.9, the next column out, is present.
        assertEquals(24, urls(neighbours).size());
        assertTrue(urls(neighbours).containsAll(Set.of("u5.9", "u9.5", "u5.2", "u3.7")));
        assertFalse(urls(neighbours).contains("u4.5"));
        assertFalse(urls(neighbours).contains("u5.8"));

        // At the top-left corner the ring loses its top row and left column, leaving row 3 and
        // column 3: six cells. Because the list still held the earlier twelve, the exact match
        // also shows the call empties the list before filling it.
        ViewBlockHelper.populateIconUrlInPreView(0, 0, 3, 3, 1, apps, preview);
        assertEquals(Set.of("u3.0", "u3.1", "u3.2", "u0.3", "u1.3", "u2.3"), urls(preview));

        // A cell with an empty icon URL is skipped, so the reused view list now holds eight of the
        // nine cells.
        apps.getAppItem(6, 6).icon_url = "";
        ViewBlockHelper.populateIconUrlInView(5, 5, 3, 3, apps, view);
        assertEquals(8, urls(view).size());
    }
}
