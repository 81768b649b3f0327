package com.valvodex.generic;

import android.app.Activity;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.google.common.io.ByteStreams;
import com.valvodex.stubs.BillingStandIn;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Catalog, product metadata, purchases and downloads of the game's volumes.
 */
public class GenInAppPurchaseManager {
    private static final String CATALOG_CONNECTION_ID = "catalog";
    private static final String BONUS_CONNECTION_ID = "weekly bonus";
    /**
     * Milliseconds since the epoch, unlike the backup times, which are seconds.
     */
    private static final String CATALOG_DATE_KEY = "CatalogUpdateDate";

    private static GenInAppPurchaseManager sharedManager;

    /**
     * Guards against a second catalog sync while one runs; cleared on success and in
     * catalogFailed.
     */
    private boolean isWorking;
    /**
     * Keeps a second bonus request from starting while one is under way.
     */
    private boolean isDownloadingBonus;
    private float catalogProgress;
    private String catalogStateMessage = "";
    /**
     * Product ids with a metadata fetch under way; a repeated request for one is skipped.
     */
    private final Set<String> downloadingMetadata = new HashSet<>();

    public static synchronized GenInAppPurchaseManager getSharedManager() {
        if (sharedManager == null) sharedManager = new GenInAppPurchaseManager();
        return sharedManager;
    }

    /**
     * A due catalog is synchronised; the weekly bonus volume's puzzles are fetched once its next
     * update date has passed by the server's clock.
     */
    public void performTimedActions() {
        long lastCatalogDate = GenericApplication.getUserDefaults().getLong(CATALOG_DATE_KEY, 0);
        // No stored date reads as 0, so the first run syncs; a failed sync stores no date and
        // retries on the next tick.
        if (new Date().getTime() - lastCatalogDate > GenVolumesManager.MILIS_PER_DAY) {
            synchronizeCatalog();
        }
        GenVolumesManager.Volume bonus = GenVolumesManager.getSharedManager().getFamily().getBonusVolume();
        if (bonus != null && !isDownloadingBonus
                && GenServerInfoManager.getSharedManager().getServerDate().after(bonus.getNextUpdateDate())) {
            downloadBonusVolume(bonus);
        }
    }

    /**
     * Creates or updates the shop volumes from the server's catalog, counts the new ones and
     * restores their purchases from billing.
     */
    public void synchronizeCatalog() {
        if (isWorking) {
            return;
        }
        isWorking = true;
        catalogProgress = 0;
        catalogStateMessage = getString(R.string.GenCatalogUpdateStateConnecting);
        download(CATALOG_CONNECTION_ID, Collections.singletonList("catalog.aspx"), parts -> {
            // A failed page arrives as null.
            if (parts.get(0) == null) {
                catalogFailed(R.string.GenCatalogUpdateErrorServer);
                return;
            }
            catalogStateMessage = getString(R.string.GenCatalogUpdateStateUpdating);
            try {
                // An exception part-way leaves the volumes already processed updated.
                updateCatalog(parts.get(0));
            } catch (Exception e) {
                Log.w("In-App Purchase Manager: catalog parse error: %s", e.getMessage());
                catalogFailed(R.string.GenCatalogUpdateErrorFormat);
                return;
            }
            // The date is stored only after a successful update.
            GenericApplication.getUserDefaults().edit().putLong(CATALOG_DATE_KEY, new Date().getTime()).apply();
            // Cleared before the notifications, so a listener may start another sync.
            isWorking = false;
            GenNotificationCenter.getSharedCenter().postNotification("systemVolumesUpdated", this, null);
            GenNotificationCenter.getSharedCenter().postNotification("systemCatalogUpdated", this, null);
        });
    }

    /**
     * Applies the catalog (a property list whose "volumes" array holds one dictionary per volume,
     * keyed as the volume's own fields, urls relative to the server's address); a key left out
     * leaves that field as it is.
     */
    private void updateCatalog(byte[] catalog) throws Exception {
        GenVolumesManager.Family family = GenVolumesManager.getSharedManager().getFamily();
        // A root that is not a dictionary, or a "volumes" value that is not an array, throws a
        // cast error, reported as a format error.
        NSArray entries = (NSArray) ((NSDictionary) PropertyListParser.parse(catalog)).objectForKey("volumes");
        int newCommonCount = 0;
        int newTabletOnlyCount = 0;
        for (int i = 0; i < entries.count(); i++) {
            // Percent done: with 4 entries it reads 25, 50, 75, 100.
            catalogProgress = 100f * (i + 1) / entries.count();
            NSDictionary entry = (NSDictionary) entries.objectAtIndex(i);
            // An entry without volumeId throws and ends the update as a format error.
            String volumeId = entry.objectForKey("volumeId").toString();
            GenVolumesManager.Volume volume = family.getVolumeWithId(volumeId);
            boolean isNew = volume == null;
            // An entry without a name (a built-in volume's) only updates a volume the app has.
            if (isNew && !entry.containsKey("name")) {
                continue;
            }
            if (isNew) {
                volume = GenVolumesManager.getSharedManager().newVolume(volumeId);
            }
            updateVolume(volume, entry);
            // Purchase state is restored before the family stores the volume.
            restorePurchase(volume);
            family.updateVolume(volume);
            // Only new volumes not already bought count as more volumes.
            if (isNew && !volume.getIsPurchased()) {
                if (volume.getTabletOnly()) newTabletOnlyCount++; else newCommonCount++;
            }
        }
        // With no new volumes the earlier counts stay.
        if (newCommonCount + newTabletOnlyCount > 0) {
            family.setMoreVolumesCount(newCommonCount, newTabletOnlyCount);
        }
    }

    public boolean isWorking() {
        return isWorking;
    }

    public String getCatalogUpdateStateMessage() {
        return catalogStateMessage;
    }

    public float getCatalogUpdateProgress() {
        return catalogProgress;
    }

    /**
     * Fetches the product info and thumbnails of the volumes that lack them: the given ones (the
     * rows shown) first, then the others. A product info is a property list whose "puzzlesData"
     * array holds one dictionary per puzzle, keyed as the volume's puzzles data rows.
     */
    public void downloadProductsWithOrder(List<String> productIds) {
        final GenVolumesManager.Family family = GenVolumesManager.getSharedManager().getFamily();
        // A copy, so the caller's list is not changed. The given ids come first, then the rest in
        // database order.
        final List<String> orderedIds = new ArrayList<>(productIds);
        for (GenVolumesManager.Volume volume : family.getVolumesDatabase()) {
            if (!orderedIds.contains(volume.getVolumeId())) orderedIds.add(volume.getVolumeId());
        }
        for (String productId : orderedIds) {
            GenVolumesManager.Volume volume = family.getVolumeWithId(productId);
            // Skipped: an unknown volume, no info url, a fetch under way, or nothing missing.
            if (volume == null || volume.getInfoUrl() == null || downloadingMetadata.contains(productId)
                    || (!volume.getPuzzlesData().isEmpty() && volume.hasSmallThumbnail() && volume.hasLargeThumbnail())) {
                continue;
            }
            // Marked before the download starts, so calls in the meantime skip it.
            downloadingMetadata.add(productId);
            postProduct("systemProductUpdateBegin", productId, null);
            // Parts come back in this order: info, small, large.
            download(productId, Arrays.asList(volume.getInfoUrl(), volume.getSmallUrl(), volume.getLargeUrl()), parts -> {
                // Removed first, so a failed fetch can be tried again.
                downloadingMetadata.remove(productId);
                try {
                    NSArray rows = (NSArray) ((NSDictionary) PropertyListParser.parse(parts.get(0))).objectForKey("puzzlesData");
                    List<Map<String, String>> puzzlesData = new ArrayList<>();
                    for (NSObject row : rows.getArray()) {
                        Map<String, String> data = new HashMap<>();
                        for (Map.Entry<String, NSObject> item : ((NSDictionary) row).entrySet()) {
                            data.put(item.getKey(), item.getValue().toString());
                        }
                        puzzlesData.add(data);
                    }
                    // Puzzles data is set before the thumbnails are checked, so it stays if a
                    // thumbnail is missing.
                    volume.setPuzzlesData(puzzlesData);
                    volume.setSmallThumbnail(Objects.requireNonNull(parts.get(1)));
                    volume.setLargeThumbnail(Objects.requireNonNull(parts.get(2)));
                    postProduct("systemProductUpdateSuccess", productId, null);
                } catch (Exception e) {
                    Log.w("In-App Purchase Manager: product %s info error: %s", productId, e.getMessage());
                    postProduct("systemProductUpdateFailure", productId, null);
                }
            });
        }
    }

    public boolean isDownloadingProductMetadata(String productId) {
        return downloadingMetadata.contains(productId);
    }

    /**
     * Asks billing again about a pending purchase: paid completes it, unpaid ends the pending state.
     */
    public void updateProductState(String productId) {
        // A null id means the current volume.
        final String volumeId = productId != null ? productId : GenVolumesManager.getSharedManager().getCurrentVolumeId();
        // No activity is passed, so a paid result downloads without one.
        onPurchaseResult(volumeId, BillingStandIn.queryPurchase(volumeId), null);
    }

    public void purchaseProduct(String productId, Activity activity) {
        BillingStandIn.purchase(activity, productId, (id, state) -> onPurchaseResult(id, state, activity));
    }

    /**
     * Fetches a free or bought volume's file (again, for a volume that has it) and moves the volume
     * to the library.
     */
    public void downloadMissingProduct(String productId, Activity activity) {
        final GenVolumesManager.Family family = GenVolumesManager.getSharedManager().getFamily();
        final GenVolumesManager.Volume volume = family.getVolumeWithId(productId);
        // Only a free or bought volume with a file url can be downloaded.
        if (volume == null || volume.getVolumeUrl() == null || !(volume.getIsFree() || volume.getIsPurchased())) {
            postProduct("systemProductDownloadFailure", productId, getString(R.string.GenProductNotAvailableError));
            return;
        }
        download(productId, Collections.singletonList(volume.getVolumeUrl()), parts -> {
            try {
                volumeParser(new ByteArrayInputStream(Objects.requireNonNull(parts.get(0))), volume);
                volume.setIsPurchased(true);
                // A zero purchase date means none was set; a repeated download keeps the first
                // date.
                if (volume.getPurchaseDate().getTime() == 0) {
                    volume.setPurchaseDate(new Date());
                }
                // Progress is recalculated over the new puzzles.
                volume.calculateProgress();
                family.updateVolume(volume);
                postProduct("systemProductDownloadSuccess", productId, null);
                GenNotificationCenter.getSharedCenter().postNotification("systemVolumesUpdated", this, null);
            } catch (Exception e) {
                Log.w("In-App Purchase Manager: product %s download error: %s", productId, e.getMessage());
                postProduct("systemProductDownloadFailure", productId, getString(R.string.GenProductDownloadError));
            }
        });
    }

    private void onPurchaseResult(String productId, BillingStandIn.State state, Activity activity) {
        // The volume must exist; a null from getVolumeWithId throws on the next line.
        GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(productId);
        // Pending only while billing reports pending; any other state clears it.
        volume.setIsPending(state == BillingStandIn.State.PENDING);
        if (state == BillingStandIn.State.PAID) {
            volume.setIsPurchased(true);
            volume.setPurchaseDate(new Date());
        }
        Map<String, Object> userInfo = new HashMap<>();
        userInfo.put("productId", productId);
        // The success notification goes out for every state; "cancelled" is the string "true" or
        // "false" and is true only for unpaid.
        userInfo.put("cancelled", String.valueOf(state == BillingStandIn.State.UNPAID));
        GenNotificationCenter.getSharedCenter().postNotification("systemProductPurchaseSuccess", this, userInfo);
        if (state == BillingStandIn.State.PAID) {
            // Only a paid result fetches the volume file.
            downloadMissingProduct(productId, activity);
        }
    }

    private void updateVolume(GenVolumesManager.Volume volume, NSDictionary entry) {
        if (entry.containsKey("name")) volume.setName(entry.objectForKey("name").toString());
        if (entry.containsKey("info")) volume.setInfo(entry.objectForKey("info").toString());
        if (entry.containsKey("price")) volume.setPrice(entry.objectForKey("price").toString());
        // Numeric keys must hold plist numbers, or the cast throws and the catalog fails as a
        // format error.
        if (entry.containsKey("priceValue")) volume.setPriceValue(((NSNumber) entry.objectForKey("priceValue")).floatValue());
        if (entry.containsKey("order")) volume.setOrder(((NSNumber) entry.objectForKey("order")).intValue());
        if (entry.containsKey("tabletOnly")) volume.setTabletOnly(((NSNumber) entry.objectForKey("tabletOnly")).boolValue());
        if (entry.containsKey("volumeUrl")) volume.setVolumeUrl(entry.objectForKey("volumeUrl").toString());
        if (entry.containsKey("infoUrl")) volume.setInfoUrl(entry.objectForKey("infoUrl").toString());
        if (entry.containsKey("smallUrl")) volume.setSmallUrl(entry.objectForKey("smallUrl").toString());
        if (entry.containsKey("largeUrl")) volume.setLargeUrl(entry.objectForKey("largeUrl").toString());
        // Set on every update, whichever keys the entry holds.
        volume.setCatalogDate(new Date());
    }

    private void restorePurchase(GenVolumesManager.Volume volume) {
        BillingStandIn.State state = BillingStandIn.queryPurchase(volume.getVolumeId());
        // A paid state marks the volume bought; nothing here ever clears a purchase.
        if (state == BillingStandIn.State.PAID) {
            volume.setIsPurchased(true);
        }
        // The pending flag of a bought volume is left as it is.
        if (!volume.getIsPurchased()) {
            volume.setIsPending(state == BillingStandIn.State.PENDING);
        }
    }

    private void downloadBonusVolume(final GenVolumesManager.Volume bonus) {
        isDownloadingBonus = true;
        download(BONUS_CONNECTION_ID, Collections.singletonList("weeklybonus.aspx"), parts -> {
            // Cleared first, so a failed download is tried again on a later tick.
            isDownloadingBonus = false;
            try {
                // Bonus puzzles with their publish dates, and the volume's next update date
                volumeParser(new ByteArrayInputStream(Objects.requireNonNull(parts.get(0))), bonus);
                bonus.calculateProgress();
                GenNotificationCenter.getSharedCenter().postNotification("systemVolumesUpdated", this, null);
            } catch (Exception e) {
                // Only logged; the volume's next update date is unchanged, so the bonus stays due.
                Log.w("In-App Purchase Manager: weekly bonus download error: %s", e.getMessage());
            }
        });
    }

    private void catalogFailed(int errorId) {
        // Reset so a later sync can start.
        isWorking = false;
        catalogProgress = 0;
        Map<String, Object> userInfo = new HashMap<>();
        userInfo.put("error", getString(errorId));
        GenNotificationCenter.getSharedCenter().postNotification("systemCatalogUpdateFailure", this, userInfo);
    }

    private void postProduct(String name, String productId, String error) {
        Map<String, Object> userInfo = new HashMap<>();
        userInfo.put("productId", productId);
        if (error != null) {
            userInfo.put("error", error);
        }
        GenNotificationCenter.getSharedCenter().postNotification(name, this, userInfo);
    }

    private static String getString(int resId) {
        return GenericApplication.getAppContext().getString(resId);
    }

    /**
     * Downloads the server pages one after another on one connection; done gets their bytes in
     * the same order (null for a page that failed) on the main thread.
     */
    private static void download(String id, List<String> pages, Consumer<List<byte[]>> done) {
        final List<byte[]> parts = new ArrayList<>();
        // A one-slot array lets the callback reach the connection created in the same statement.
        final GenURLConnection[] connection = new GenURLConnection[1];
        connection[0] = new GenURLConnection(id, (identifier, success, data) -> {
            // One answer per page; data is null for a failed page.
            parts.add(data);
            // done runs once, when every page has answered; an empty page list never calls it.
            if (parts.size() == pages.size()) {
                connection[0].cancel(false);
                done.accept(parts);
            }
        });
        for (String page : pages) {
            // A null page is sent as an empty address rather than skipped, keeping the number and
            // order of pages.
            connection[0].execute(page != null ? GenAppUtils.getFullServerURL(page) : "");
        }
    }

    /**
     * Fills the volume with the puzzles of a volume file: each puzzle's own spzcaf:puzzle element
     * text becomes its CAF, its header the puzzle info; a puzzle carrying publishStartDate and
     * publishStopDate is a bonus puzzle. The file's nextUpdateDate, when given, goes to the volume.
     */
    public static void volumeParser(InputStream stream, GenVolumesManager.Volume volume) throws Exception {
        // Read whole once, because the parser and the regex both need the text.
        final byte[] bytes = ByteStreams.toByteArray(stream);
        final String xml = new String(bytes, StandardCharsets.UTF_8);
        final GenXmlParser parser = GenXmlParser.getSharedParser();
        final GenXmlParser.VolumeData volumeData = parser.volumeParser(new ByteArrayInputStream(bytes));
        final SimpleDateFormat formatter = GenAppUtils.getDefaultDateFormatter();
        final GenVolumesManager volumesManager = GenVolumesManager.getSharedManager();
        final Matcher element = Pattern
                .compile("<spzcaf:puzzle(?=[\\s>/])([^>]*)>.*?</spzcaf:puzzle\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
                .matcher(xml);
        final List<GenVolumesManager.Puzzle> puzzles = new ArrayList<>();
        // The i-th id goes with the i-th element; the loop stops at whichever runs out first.
        for (int i = 0; i < volumeData.getPuzzleIds().size() && element.find(); i++) {
            final String caf = element.group();
            final GenXmlParser.PuzzleInfoData info = parser.puzzleInfoParser(
                    new ByteArrayInputStream(caf.getBytes(StandardCharsets.UTF_8)));
            final GenPuzzleInfo puzzleInfo = new GenPuzzleInfo();
            puzzleInfo.puzzleId = volumeData.getPuzzleIds().get(i);
            // Masks are read at the same index as the ids.
            puzzleInfo.mask = volumeData.getPuzzleMasks().get(i);
            puzzleInfo.puzzleSize = info.getPuzzleSize();
            puzzleInfo.puzzleIdVariant = info.getPuzzleVariant();
            puzzleInfo.puzzleModel = info.getPuzzleModel();
            puzzleInfo.puzzleName = info.getPuzzleName();
            puzzleInfo.puzzleDifficulty = info.getPuzzleDifficulty();
            puzzleInfo.puzzleDots = info.getPuzzleDots();
            // Searched in the opening tag's attributes only, not the puzzle's body.
            final Matcher start = Pattern.compile("publishStartDate\\s*=\\s*\"([^\"]*)\"").matcher(element.group(1));
            final Matcher stop = Pattern.compile("publishStopDate\\s*=\\s*\"([^\"]*)\"").matcher(element.group(1));
            // Both dates are needed; with only one the puzzle is a normal one.
            if (start.find() && stop.find()) {
                // A date not in "yyyy-MM-dd HH:mm:ss" throws before setPuzzles, leaving the
                // volume's puzzles as they were.
                puzzles.add(volumesManager.newBonusPuzzle(caf, puzzleInfo, formatter.parse(start.group(1)), formatter.parse(stop.group(1))));
            } else {
                puzzles.add(volumesManager.newPuzzle(caf, puzzleInfo));
            }
        }
        // Replaces all the volume's puzzles.
        volume.setPuzzles(puzzles);
        // An empty next update date keeps the volume's current one.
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
        // Readers of the list rely on the order of these four entries.
        info.add(data.getTimeTotal());
        info.add(data.getSolved());
        info.add(data.getEmpty());
        info.add(data.getLastSaveDate());
        return info;
    }
}
