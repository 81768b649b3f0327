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

    public static void volumeParser(InputStream stream, GenVolumesManager.Volume volume) throws Exception {
        throw new UnsupportedOperationException("TODO issue 3");
    }

    public static ArrayList<String> saveInfoParser(String save) throws Exception {
        throw new UnsupportedOperationException("TODO issue 3");
    }
}
