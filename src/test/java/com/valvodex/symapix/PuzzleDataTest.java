/*
 * Tests puzzle data once the app has started: the four built-in volumes, progress and thumbnails
 * read from save.xml files in each puzzle's persist folder, and stored volumes across restarts. It
 * also covers building boards from a CAF document plus a save, wall sorting, and parsing a volume
 * file with bonus puzzles. Saves are XML strings from save(), whose solution comes from walls().
 * They are either written where the manager reads them, before startApp(), or parsed together with
 * a CAF by board() into a SapModelBoard.
 */
package com.valvodex.symapix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.provider.Settings;

import com.valvodex.generic.GenAppUtils;
import com.valvodex.generic.GenInAppPurchaseManager;
import com.valvodex.generic.GenSplashActivity;
import com.valvodex.generic.GenVolumesManager;
import com.valvodex.stubs.GameServerStandIn;
import com.valvodex.symapix.format.SapFormatData;
import com.valvodex.symapix.format.SapFormatSave;
import com.valvodex.symapix.model.SapModelBoard;
import com.valvodex.symapix.model.SapModelWall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

@RunWith(RobolectricTestRunner.class)
public class PuzzleDataTest {
    /**
     * The order the app is expected to register the volumes in; volume(index) looks them up by
     * this index.
     */
    private static final String[] VOLUME_IDS = {"com.valvodex.symapix.vol.1020", "com.valvodex.symapix.vol.1040",
            "com.valvodex.symapix.vol.1", "com.valvodex.symapix.vol.2"};
    // Walls closing region 1 of the first puzzle ("Corners", 4x4: 0 0 1 1 / 0 0 2 3 / 4 4 2 3 / 5 5 5 3)
    private static final String REGION_1 = "2L 6T 7T";

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /**
     * Building the splash through setup and idling 600 ms runs the app's start, which registers
     * the volumes read below.
     */
    private static Sym_a_PixApplication startApp() {
        Robolectric.buildActivity(GenSplashActivity.class).setup();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        return (Sym_a_PixApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Returns null when the family holds no volume with that id, which the restart test relies on.
     */
    private static GenVolumesManager.Volume volume(int index) {
        return GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(VOLUME_IDS[index]);
    }

    /** Flags of a save's solution: per cell its top and left wall; spec "7T 7L" names cell index and side. */
    private static String walls(int cells, String spec) {
        // Two flags per cell: index cell*2 is its top wall, cell*2+1 its left. For walls(16, "2L
        // 6T 7T") flags 5, 12 and 14 are set, and the result is 32 numbers joined by spaces.
        int[] flags = new int[cells * 2];
        // A blank spec gives no walls; without this check splitting it would yield one empty
        // string and parseInt would throw.
        for (String wall : spec.trim().isEmpty() ? new String[0] : spec.trim().split(" ")) {
            int cell = Integer.parseInt(wall.substring(0, wall.length() - 1));
            // Any side letter other than T sets the left wall.
            flags[cell * 2 + (wall.endsWith("T") ? 0 : 1)] = 1;
        }
        StringBuilder text = new StringBuilder();
        for (int flag : flags) text.append(flag).append(' ');
        return text.toString().trim();
    }

    /**
     * Progress is given in hundredths: 40 is read back as 0.4 in the progress test. The time
     * values are fixed and marks are always empty.
     */
    private static String save(boolean solved, int progress, String solution) {
        return "<save>\n  <header>\n    <time total=\"95\" lastSave=\"2026-12-13 10:00:00\"/>\n    <flags solved=\"" + solved
                + "\"/>\n  </header>\n  <data>\n    <puzzleProgress>" + progress + "</puzzleProgress>\n    <solution>" + solution
                + "</solution>\n    <marks></marks>\n  </data>\n</save>\n";
    }

    /**
     * Creates the puzzle's persist folder first, as save.xml cannot be written into a folder that
     * does not exist yet.
     */
    private static void writeSave(String puzzleId, String xml) throws Exception {
        File dir = new File(GenVolumesManager.getSharedManager().getPuzzlePersistPath(puzzleId));
        dir.mkdirs();
        Files.write(new File(dir, "save.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Each document gets its own SAX parser and its own handler; the board is built only after
     * both are filled.
     */
    private static SapModelBoard board(String caf, String saveXml) throws Exception {
        SapFormatData data = new SapFormatData();
        SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(caf)), data);
        SapFormatSave save = new SapFormatSave();
        SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(saveXml)), save);
        SapModelBoard board = new SapModelBoard();
        board.init(data, save);
        return board;
    }

    /**
     * Each cell's current region id, with -1 for a cell in no region, as the expected arrays below
     * show.
     */
    private static int[] cells(SapModelBoard board) {
        int[] values = new int[board.getCellsCount()];
        for (int i = 0; i < values.length; i++) values[i] = board.getCellCurrent(i);
        return values;
    }

    @Test
    public void appStartRegistersTheFourBuiltinVolumesPurchasedInOrderOnce() throws Exception {
        Sym_a_PixApplication app = startApp();
        GenVolumesManager manager = GenVolumesManager.getSharedManager();
        List<String> ids = new ArrayList<>();
        for (GenVolumesManager.Volume volume : manager.getFamily().getVolumes()) {
            ids.add(volume.getVolumeId());
            assertTrue(volume.getIsPurchased());
            assertEquals(3, volume.getPuzzlesCount());
        }
        assertEquals(Arrays.asList(VOLUME_IDS), ids);
        assertEquals("Basic Logic\nIntro Pack 1", volume(0).getName());
        assertEquals("Symmetry Puzzles\nVolume 2", volume(3).getName());
        assertEquals(VOLUME_IDS[0], manager.getCurrentVolumeId());
        assertEquals("SAP01102001", manager.getCurrentPuzzleId());
        assertEquals("Corners", manager.getCurrentPuzzle().getName());

        // a second start finds the stored volumes and does not build them again
        volume(2).setName("Renamed");
        // The name set before the reset survives only if appInitialize keeps the stored volume;
        // building it again would bring back the built-in name.
        TestSupport.reset();
        app.appInitialize();
        assertEquals("Renamed", volume(2).getName());
        assertEquals(4, GenVolumesManager.getSharedManager().getFamily().getVolumes().size());

        // a current volume whose file is missing holds no current puzzle
        GenVolumesManager.getSharedManager().setCurrentVolumeId("com.valvodex.symapix.vol.missing");
        // -1 is the index when there is no current puzzle.
        assertEquals(-1, GenVolumesManager.getSharedManager().getCurrentPuzzleIndex());
    }

    @Test
    public void puzzleProgressComesFromItsSaveAndTheVolumeFollows() throws Exception {
        // Three cases for the first volume: part way at 40, solved at 100, and no save at all for
        // the third puzzle.
        writeSave("SAP01102001", save(false, 40, walls(16, REGION_1)));
        writeSave("SAP01102002", save(true, 100, ""));
        startApp();
        List<GenVolumesManager.Puzzle> puzzles = volume(0).getPuzzles();
        assertEquals(0.4f, puzzles.get(0).getProgress(), 1e-6);
        assertEquals(1f, puzzles.get(1).getProgress(), 1e-6);
        assertEquals(0f, puzzles.get(2).getProgress(), 1e-6);
        // Volume progress follows the solved count, 1 of 3, and not the mean of puzzle progress,
        // which would be (0.4 + 1 + 0) / 3, about 0.47.
        assertEquals(1, volume(0).getCompleted());
        assertEquals(1f / 3, volume(0).getProgress(), 1e-6);
        assertEquals(0f, volume(1).getProgress(), 1e-6);
    }

    @Test
    public void savedPuzzlesGetThumbnailsWithTheirClosedRegionsInTheDotColour() throws Exception {
        writeSave("SAP01102001", save(false, 40, walls(16, REGION_1)));
        startApp();
        GenVolumesManager.Puzzle puzzle = volume(0).getPuzzleAtIndex(0);
        Bitmap small = puzzle.getSmallThumbnail();
        Bitmap large = puzzle.getLargeThumbnail();
        assertNotNull(small);
        assertNotNull(large);
        // what the thumbnails draw: region 1 closed in its dot's colour (palette entry 2), the rest open
        SapModelBoard board = board(puzzle.getCaf(), save(false, 40, walls(16, REGION_1)));
        // On the 4x4 board cells are numbered row by row. Wall 2L cuts cell 2 from 1, 6T cuts 2
        // from 6 and 7T cuts 3 from 7, so cells 2 and 3 are closed and take id 1.
        assertArrayEquals(new int[]{-1, -1, 1, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}, cells(board));
        assertEquals(2, board.getDots().get(1).getColor());
        SapFormatData data = new SapFormatData();
        SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(puzzle.getCaf())), data);
        assertEquals(Arrays.asList(0xFFFFFF, 0x202020, 0xD04040, 0x4070D0), data.getPalette());
        // The second puzzle has no save here, so it gets no thumbnails.
        assertNull(volume(0).getPuzzleAtIndex(1).getSmallThumbnail());
        assertNull(volume(0).getPuzzleAtIndex(1).getLargeThumbnail());
    }

    @Test
    public void storedVolumesSurviveARestartButNotAFailedIntegrityCheck() throws Exception {
        startApp();
        String caf = volume(1).getPuzzleAtIndex(2).getCaf();
        // The reset drops the in-memory state, so the lookups below read the volume from what was
        // stored.
        TestSupport.reset();
        // as on a restart, the first activity hands the app to the manager as its progress calculator
        GenVolumesManager.getSharedManager().setPuzzleProgressCalculator((Sym_a_PixApplication) RuntimeEnvironment.getApplication());
        GenVolumesManager.Puzzle puzzle = volume(1).getPuzzleAtIndex(2);
        assertEquals("Tower", puzzle.getName());
        // The CAF read back from storage has lost its line breaks.
        assertEquals(caf.replace("\n", ""), puzzle.getCaf());
        assertTrue(volume(1).getIsPurchased());
        // the CAF read back from disk (its lines joined) still builds the board
        writeSave(puzzle.getPuzzleId(), save(true, 100, ""));
        assertNotNull(puzzle.getSmallThumbnail());

        // With a different device id the stored volumes fail the check, so after the next reset
        // none of the four can be found.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "another-device");
        TestSupport.reset();
        for (int i = 0; i < VOLUME_IDS.length; i++) assertNull(volume(i));
    }

    /**
     * For each built-in puzzle the solved board gives every cell's region. A wall is placed
     * wherever a cell differs from the cell above or to its left. Those walls, saved as unsolved
     * at 50, must rebuild the same regions and count as solved.
     */
    @Test
    public void wallPairsPerCellSolveEveryBuiltinPuzzle() throws Exception {
        startApp();
        for (int v = 0; v < VOLUME_IDS.length; v++) {
            for (GenVolumesManager.Puzzle puzzle : volume(v).getPuzzles()) {
                SapModelBoard solved = board(puzzle.getCaf(), save(true, 100, ""));
                StringBuilder spec = new StringBuilder();
                for (int i = 0; i < solved.getCellsCount(); i++) {
                    int row = solved.getCellPosition(i).getRow(), col = solved.getCellPosition(i).getCol();
                    // getCellCurrent returns an object here, so equals compares region ids by
                    // value. In row-major order i - getColsCount() is the cell above, and row > 0
                    // keeps row 0 from reaching past the grid.
                    if (row > 0 && !solved.getCellCurrent(i - solved.getColsCount()).equals(solved.getCellCurrent(i))) spec.append(i).append("T ");
                    if (col > 0 && !solved.getCellCurrent(i - 1).equals(solved.getCellCurrent(i))) spec.append(i).append("L ");
                }
                SapModelBoard board = board(puzzle.getCaf(), save(false, 50, walls(solved.getCellsCount(), spec.toString())));
                assertTrue(puzzle.getPuzzleId(), board.getIsSolved());
                assertArrayEquals(cells(solved), cells(board));
            }
        }
    }

    @Test
    public void aClosedAreaWithOneDotBecomesItsRegionAndAWallSplitsIt() throws Exception {
        startApp();
        String caf = volume(0).getPuzzleAtIndex(0).getCaf();
        // region 3 (cells 7, 11, 15) with cell 14 beside it: one dot, so all four take its id
        String area = "7T 7L 11L 14T 14L";
        assertArrayEquals(new int[]{-1, -1, -1, -1, -1, -1, -1, 3, -1, -1, -1, 3, -1, -1, 3, 3},
                cells(board(caf, save(false, 0, walls(16, area)))));
        // a wall between 14 and 15 splits it: 14 holds no dot and is left empty
        SapModelBoard split = board(caf, save(false, 0, walls(16, area + " 15L")));
        assertArrayEquals(new int[]{-1, -1, -1, -1, -1, -1, -1, 3, -1, -1, -1, 3, -1, -1, -1, 3}, cells(split));
        // Only the three cells of the closed region count as solved.
        assertEquals(3, split.calculateSolvedCellsCount());
        assertFalse(split.getIsSolved());
        // an area holding two dots (cells 2, 3 and 6) is no region
        int[] empty = new int[16];
        Arrays.fill(empty, -1);
        assertArrayEquals(empty, cells(board(caf, save(false, 0, walls(16, "2L 6L 7T 7L 10T")))));
    }

    @Test
    public void wallsSortByDistanceEvenWhenLessThanOneApart() {
        // 2.0 and 2.7 differ by 0.7, so the order must come from the float values themselves and
        // not from a whole-number difference; the null entry is expected to sort first.
        SapModelWall near = SapModelWall.create(SapModelWall.WallVertical, 0, 0, 2.0f, false);
        SapModelWall far = SapModelWall.create(SapModelWall.WallVertical, 0, 1, 2.7f, false);
        List<SapModelWall> walls = new ArrayList<>(Arrays.asList(far, null, near));
        walls.sort(SapModelWall::compareDistance);
        assertEquals(Arrays.asList(null, near, far), walls);
    }

    @Test
    public void dotsShiftedRightBottomAndBottomRightCoverEachOfTheirCells() throws Exception {
        startApp();
        String caf = volume(0).getPuzzleAtIndex(0).getCaf();
        // walls cut each shifted dot into single cells: every piece still holds its dot
        String cuts = "1L 4T 5T 5L 8T 9T 2L 3L 6T 6L 7T 7L 10T 10L 11L 14T";
        // Dot 0 spans cells 0, 1, 4 and 5; cuts 1L, 4T, 5T and 5L leave each alone, and each still
        // takes 0. Likewise 3L splits 2 from 3, which both take 1, and 10T splits 6 from 10, which
        // both take 2.
        assertArrayEquals(new int[]{0, 0, 1, 1, 0, 0, 2, -1, -1, -1, 2, -1, -1, -1, -1, -1},
                cells(board(caf, save(false, 0, walls(16, cuts)))));
    }

    @Test
    public void aMalformedOrEmptySaveLeavesThePuzzleUnsaved() throws Exception {
        // A save cut off before its closing tags, whose solved flag must be ignored.
        writeSave("SAP01102001", "<save><header><flags solved=\"true\"/></header><data>");
        // Well formed, but its data holds no progress or solution.
        writeSave("SAP01102002", "<save><header><time total=\"5\" lastSave=\"2026-12-13 10:00:00\"/><flags solved=\"false\"/></header>"
                + "<data><empty/></data></save>");
        startApp();
        for (int i = 0; i < 2; i++) {
            GenVolumesManager.Puzzle puzzle = volume(0).getPuzzleAtIndex(i);
            assertFalse(puzzle.getIsSolved());
            assertFalse(puzzle.getIsSaved());
            assertEquals(0f, puzzle.getProgress(), 0);
            assertNull(puzzle.getSmallThumbnail());
        }
        assertEquals(0, volume(0).getCompleted());
    }

    /**
     * The volume file is edited as text before parsing. It gets a next update date, and the first
     * puzzle with mask 3 gets publish dates. The last regex, with its lookahead finding no later
     * spzcaf:puzzle, matches only the final puzzle element and sets its mask to 2.
     */
    @Test
    public void aVolumeFileWithPublishDatesGivesBonusPuzzlesMasksAndTheNextUpdateDate() throws Exception {
        // the built-in volume 2 as the game's server stand-in serves it
        String xml = new String(Files.readAllBytes(new File(GameServerStandIn.ROOT, "volumes/2.xml").toPath()), StandardCharsets.UTF_8)
                .replace("nextUpdateDate=\"\"", "nextUpdateDate=\"2026-12-20 00:00:00\"")
                .replaceFirst("mask=\"3\"", "mask=\"3\" publishStartDate=\"2026-12-13 00:00:00\" publishStopDate=\"2026-12-20 00:00:00\"")
                .replaceFirst("(<spzcaf:puzzle[^>]*?) mask=\"3\">(?![\\s\\S]*<spzcaf:puzzle)", "$1 mask=\"2\">");
        GenVolumesManager manager = GenVolumesManager.getSharedManager();
        GenVolumesManager.Volume volume = manager.newVolume("com.valvodex.symapix.vol.9");
        // Fills the new volume from the edited file.
        GenInAppPurchaseManager.volumeParser(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), volume);
        SimpleDateFormat format = GenAppUtils.getDefaultDateFormatter();
        assertEquals(format.parse("2026-12-20 00:00:00"), volume.getNextUpdateDate());
        // The id list keeps all three puzzles, while getPuzzles below holds only the two played
        // here.
        assertEquals(Arrays.asList("SAP01000201", "SAP01000202", "SAP01000203"), volume.getPuzzleIds());
        // the tablet-only third puzzle is not played on this phone
        assertEquals(2, volume.getPuzzles().size());
        GenVolumesManager.Puzzle bonus = volume.getPuzzleAtIndex(0);
        // The cast works only because the puzzle with publish dates was built as a BonusPuzzle.
        assertEquals(format.parse("2026-12-13 00:00:00"), ((GenVolumesManager.BonusPuzzle) bonus).getPublishStartDate());
        assertEquals("Hook", bonus.getName());
        assertEquals("3x3", bonus.getSize());
        assertFalse(volume.getPuzzleAtIndex(1) instanceof GenVolumesManager.BonusPuzzle);
    }
}
