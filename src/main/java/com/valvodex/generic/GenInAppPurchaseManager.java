package com.valvodex.generic;

import android.app.Activity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Catalog, product metadata, purchases and downloads of the game's volumes.
 */
public class GenInAppPurchaseManager {
    private static GenInAppPurchaseManager sharedManager;

    public static synchronized GenInAppPurchaseManager getSharedManager() {
        if (sharedManager == null) sharedManager = new GenInAppPurchaseManager();
        return sharedManager;
    }

    public void performTimedActions() {
    }

    public void synchronizeCatalog() {
    }

    public boolean isWorking() {
        return false;
    }

    public String getCatalogUpdateStateMessage() {
        return "";
    }

    public float getCatalogUpdateProgress() {
        return 0;
    }

    public void downloadProductsWithOrder(List<String> productIds) {
    }

    public boolean isDownloadingProductMetadata(String productId) {
        return false;
    }

    public void updateProductState(String productId) {
    }

    public void purchaseProduct(String productId, Activity activity) {
    }

    public void downloadMissingProduct(String productId, Activity activity) {
    }

    /**
     * Fills the volume with the puzzles of a volume file: each puzzle's own spzcaf:puzzle element
     * text becomes its CAF, its header the puzzle info; a puzzle carrying publishStartDate and
     * publishStopDate is a bonus puzzle. The file's nextUpdateDate, when given, goes to the volume.
     */
    public static void volumeParser(InputStream stream, GenVolumesManager.Volume volume) throws Exception {
        final byte[] bytes = com.google.common.io.ByteStreams.toByteArray(stream);
        final String xml = new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
        final GenXmlParser parser = GenXmlParser.getSharedParser();
        final GenXmlParser.VolumeData volumeData = parser.volumeParser(new java.io.ByteArrayInputStream(bytes));
        final java.text.SimpleDateFormat formatter = GenAppUtils.getDefaultDateFormatter();
        final GenVolumesManager volumesManager = GenVolumesManager.getSharedManager();
        final java.util.regex.Matcher element = java.util.regex.Pattern
                .compile("<spzcaf:puzzle(?=[\\s>/])([^>]*)>.*?</spzcaf:puzzle\\s*>", java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.DOTALL)
                .matcher(xml);
        final List<GenVolumesManager.Puzzle> puzzles = new ArrayList<>();
        for (int i = 0; i < volumeData.getPuzzleIds().size() && element.find(); i++) {
            final String caf = element.group();
            final GenXmlParser.PuzzleInfoData info = parser.puzzleInfoParser(
                    new java.io.ByteArrayInputStream(caf.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
            final GenPuzzleInfo puzzleInfo = new GenPuzzleInfo();
            puzzleInfo.puzzleId = volumeData.getPuzzleIds().get(i);
            puzzleInfo.mask = volumeData.getPuzzleMasks().get(i);
            puzzleInfo.puzzleSize = info.getPuzzleSize();
            puzzleInfo.puzzleIdVariant = info.getPuzzleVariant();
            puzzleInfo.puzzleModel = info.getPuzzleModel();
            puzzleInfo.puzzleName = info.getPuzzleName();
            puzzleInfo.puzzleDifficulty = info.getPuzzleDifficulty();
            puzzleInfo.puzzleDots = info.getPuzzleDots();
            final java.util.regex.Matcher start = java.util.regex.Pattern.compile("publishStartDate\\s*=\\s*\"([^\"]*)\"").matcher(element.group(1));
            final java.util.regex.Matcher stop = java.util.regex.Pattern.compile("publishStopDate\\s*=\\s*\"([^\"]*)\"").matcher(element.group(1));
            if (start.find() && stop.find()) {
                puzzles.add(volumesManager.newBonusPuzzle(caf, puzzleInfo, formatter.parse(start.group(1)), formatter.parse(stop.group(1))));
            } else {
                puzzles.add(volumesManager.newPuzzle(caf, puzzleInfo));
            }
        }
        volume.setPuzzles(puzzles);
        if (volumeData.getNextUpdateDate().length() > 0) {
            volume.setNextUpdateDate(formatter.parse(volumeData.getNextUpdateDate()));
        }
    }

    /**
     * A save's header as [time total, solved, empty ("N" when nothing was saved), last save date].
     */
    public static ArrayList<String> saveInfoParser(String save) throws Exception {
        final GenXmlParser.SaveData data = GenXmlParser.getSharedParser().saveParser(save);
        final ArrayList<String> info = new ArrayList<>();
        info.add(data.getTimeTotal());
        info.add(data.getSolved());
        info.add(data.getEmpty());
        info.add(data.getLastSaveDate());
        return info;
    }
}
