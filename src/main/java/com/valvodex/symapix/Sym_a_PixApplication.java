/*
 * Sets up the application for this game: registers its puzzle and settings activities with the
 * generic framework, adjusts a few shared preferences, and loads four built-in puzzle volumes from
 * assets. It also answers two framework queries about a puzzle. For a progress fraction, it reads
 * the save XML with solutionParserHandler. For a small and a large thumbnail, it builds an
 * SapModelBoard from the parsed puzzle and save data and paints its coloured cells. The
 * preferences file it writes is the one SapSettingsActivity reads.
 */
package com.valvodex.symapix;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.valvodex.generic.GenAppUtils;
import com.valvodex.generic.GenGraphicUtils;
import com.valvodex.generic.GenInAppPurchaseManager;
import com.valvodex.generic.GenPuzzleActivity;
import com.valvodex.generic.GenSettingsActivity;
import com.valvodex.generic.GenVolumesManager;
import com.valvodex.generic.GenericApplication;
import com.valvodex.generic.Log;
import com.valvodex.generic.model.GenModelPosition;
import com.valvodex.symapix.format.SapFormatData;
import com.valvodex.symapix.format.SapFormatDot;
import com.valvodex.symapix.format.SapFormatSave;
import com.valvodex.symapix.model.SapModelBoard;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Sym_a_PixApplication extends GenericApplication {
    
    public Sym_a_PixApplication() {
		super();
	}
    
	@Override
	protected void appInitialize() {
		// The mappings are put before super.appInitialize(), so they are already in place when the
		// base initialization runs.
		super.concreteClasses.put(GenPuzzleActivity.class.getName(), SapPuzzleActivity.class);
		super.concreteClasses.put(GenSettingsActivity.class.getName(), SapSettingsActivity.class);
		
		super.appInitialize();
		
		// remove global setting for symapix
		SharedPreferences.Editor editor = GenericApplication.getAppContext().getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).edit();
		editor.remove("Settings-ShowTabletOnlyVolumes");
		editor.apply();

        GenInAppPurchaseManager.getSharedManager().synchronizeCatalog();
	}

    /**
     * Returns progress as a fraction read from the save XML only; puzzleXml is not read. A failure
     * to create the parser or to parse the save returns 0.
     */
    @Override
    public float calculatePuzzleProgress(String puzzleXml, String saveXml)
    {
        Log.d("calculatePuzzleProgress start");

        boolean isParseSuccess = true;
        // SAX based reading

        // Get the XML parser
        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = null;
        try {
            sp = spf.newSAXParser();
        } catch (ParserConfigurationException e1) {
            e1.printStackTrace();
            isParseSuccess = false;
        } catch (SAXException e1) {
            e1.printStackTrace();
            isParseSuccess = false;
        }
        
        
        // check the parser status
        if(!isParseSuccess)
        {
            return 0;
        }

        InputSource solutionIS = new InputSource(new StringReader(saveXml));
        // The handler collects text into a static field, so the result is read through the class
        // below, not through this instance.
        solutionParserHandler handler = new solutionParserHandler();
        try {
			sp.parse(solutionIS, handler);
		} catch (SAXException e) {
            isParseSuccess = false;
			e.printStackTrace();
		} catch (IOException e) {
            isParseSuccess = false;
			e.printStackTrace();
		}
        
        // check the parser status
        if(!isParseSuccess)
        {
            return 0;
        }
        
        // getProgress returns -1 when the save had no puzzleprogress text.
        int progress = solutionParserHandler.getProgress();
        
        Log.d("calculatePuzzleProgress end");
        // The stored value is a percentage, so 75 becomes 0.75, and a missing value (-1) becomes
        // -0.01.
        return progress / 100.0f;
    }

    /**
     * Paints a board onto a white canvas. Each cell whose current value is non-negative is looked
     * up in the board's dots. If that dot has a colour index, a gridSize-wide square is filled at
     * the cell's column and row, shifted by gridOffset. With gridSize 8.6 and offset 1, the cell
     * in column 2 covers x from (int)18.2 = 18 to (int)26.8 = 26.
     */
    private void drawThumbnail(Canvas canvas, SapModelBoard board, float gridSize, float gridOffset, ArrayList<Integer> palette)
    {
        canvas.drawColor(Color.WHITE);
        
        // draw the cells
        for (int index = 0; index < board.getCellsCount(); index++)
        {
            int value = board.getCellCurrent(index);
            if (value >= 0)
            {
                GenModelPosition position = board.getCellPosition(index);
                
                // render the cell
                SapFormatDot dot = board.getDots().get(value);
                if (dot != null && dot.getColor() >= 0)
                {
                    Rect rect = new Rect((int)(position.getCol() * gridSize + gridOffset), (int)(position.getRow() * gridSize + gridOffset), (int)((position.getCol() + 1) * gridSize + gridOffset), (int)((position.getRow() + 1) * gridSize + gridOffset));
                    Paint paint = new Paint();
                    int color = palette.get(dot.getColor());
                    // Opaque white would match the background, so on unsolved boards it is swapped
                    // for 0xf6f6f6ff, while solved boards keep true white.
                    if(color == 0xffffffff && !board.getIsSolved())
                    {
                        color = 0xf6f6f6ff;
                    }
                    paint.setColor(color);
                    paint.setStyle(Paint.Style.FILL);
                    
                    canvas.drawRect(rect, paint);
                }
            }
        }
    }
    
    /**
     * Parses both XML strings with one SAX parser, builds the board and converts the palette. It
     * then draws a small 44 dp thumbnail and a large one with the same layout code.
     */
    @Override
    public Bitmap[] generatePuzzleThumbnails(String puzzleXML, String saveXML)
    {
        int countOfThumbnails = 2;
        LinkedList<Bitmap> thumbnails = new LinkedList<Bitmap>();
        
        // create up data
        SapFormatData data = null;
        SapFormatSave save = null;

        // lets check the file format first
        SAXParserFactory spf = SAXParserFactory.newInstance();
        try {
            SAXParser sp = spf.newSAXParser();
            
            // parsing the data file
            InputSource dataIS = new InputSource(new StringReader(puzzleXML));
            data = new SapFormatData();
            sp.parse(dataIS, data);
            
            InputSource saveIS = new InputSource(new StringReader(saveXML));
            save = new SapFormatSave();
            sp.parse(saveIS, save);
        }
        catch (Exception ex)
        {
        	// On any parse failure the list is still empty, so this returns a two-slot array
        	// holding only nulls.
        	return thumbnails.toArray(new Bitmap[countOfThumbnails]);
        }
        
        SapModelBoard board = new SapModelBoard();
        // The board is built from both the puzzle data and the save, and drawThumbnail paints each
        // cell's current value from it.
        board.init(data, save);
        
        // calculate colors palette
        ArrayList<Integer> palette = new ArrayList<Integer>();
        for (Integer color : data.getPalette())
        {
            // Forces full alpha on each palette entry, so 0x336699 becomes 0xff336699.
            palette.add(0xff000000 | color);
        }
        
        // Get the display metrics that containt the dpi
        DisplayMetrics metrics = GenAppUtils.getDisplayMetrics();
        float scale = metrics.density;
        {
            // The longer board side fills size pixels. Cells are square, with side (size - 2) /
            // longer side, and the 2 extra pixels leave room for a 1-pixel border. At density 2,
            // size is 88, so a 10 x 5 board gets cellSide 8.6, width 88 and height (int)(5 * 8.6 +
            // 2) = 45.
            int size = (int)(44 * scale);
            float cellSide = (size - 2.0f) / Math.max(board.getColsCount(), board.getRowsCount());
            int width = (board.getColsCount() >= board.getRowsCount() ? size : (int)(board.getColsCount() * cellSide + 2));
            int height = (board.getColsCount() <= board.getRowsCount() ? size : (int)(board.getRowsCount() * cellSide + 2));
            // Adding (size - width) % 2 makes each dimension differ from size by an even amount,
            // so height 45 becomes 46 and width 88 stays 88.
            Bitmap bitmap = Bitmap.createBitmap(metrics, width + (size - width) % 2, height + (size - height) % 2, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            
            drawThumbnail(canvas, board, cellSide, 1.0f, palette);
            
            // offset added to provide canvas gap from boarders
            Rect border = new Rect(0, 0, width - 1, height - 1);
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.0f);
            canvas.drawRect(border, paint);
            
            thumbnails.add(bitmap);
        }
        {
            // Same layout as the small thumbnail, sized from the framework's large thumbnail size
            // times the display density.
            int size = (int)(GenGraphicUtils.getPuzzleLargeThumbnailSize() * scale);
            float cellSide = (size - 2.0f) / Math.max(board.getColsCount(), board.getRowsCount());
            int width = (board.getColsCount() >= board.getRowsCount() ? size : (int)(board.getColsCount() * cellSide + 2));
            int height = (board.getColsCount() <= board.getRowsCount() ? size : (int)(board.getRowsCount() * cellSide + 2));
            Bitmap bitmap = Bitmap.createBitmap(metrics, width + (size - width) % 2, height + (size - height) % 2, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            
            drawThumbnail(canvas, board, cellSide, 1.0f, palette);
            
            Rect border = new Rect(0, 0, width - 1, height - 1);
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.0f);
            canvas.drawRect(border, paint);
            
            thumbnails.add(bitmap);
        }
        
        // The array holds the small thumbnail first and the large one second, matching the order
        // of the adds.
        return thumbnails.toArray(new Bitmap[countOfThumbnails]);
    }
    
    /**
     * Writes false for the precision cursor key before the base first-run actions run.
     */
    @Override
    protected void firstTimeActions(Activity activity)
    {
        SharedPreferences.Editor editor = GenericApplication.getAppContext().getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).edit();
        editor.putBoolean("Settings-PrecisionCursor", false);
        editor.apply();

    	super.firstTimeActions(activity);
    }

    /**
     * Loads or reuses four built-in volumes, one per block, and passes them in that order to
     * orderBuiltinVolumes. Each block looks its volume up by lowercased id. It reloads the volume
     * from assets when the volume is missing, has no puzzles, or has no puzzle at index 0. Volumes
     * 1020 and 1040 also reload when their order equals that number. Otherwise the stored volume
     * is reused as is.
     */
    @Override
    protected void builtinVolumes() throws ParserConfigurationException, IOException, SAXException, XPathExpressionException {
        Log.d("PARSING builtinVolumes");
        
        AssetManager assetManager = getAssets();
        GenVolumesManager volumesManager = GenVolumesManager.getSharedManager();
        boolean needsLoading = false;

        // new list of builtin volumes (it is needed to be ordered)
        ArrayList<GenVolumesManager.Volume> volumes = new ArrayList<GenVolumesManager.Volume>();

        // first volume
        String volumeID = "com.valvodex.SymaPix.Vol.1020".toLowerCase(Locale.ROOT);
        GenVolumesManager.Volume volume = volumesManager.getFamily().getVolumeWithId(volumeID);
        needsLoading = (volume == null || volume.getPuzzlesCount() == 0 || volume.getOrder() == 1020);
        // This is equivalent to needsLoading || volume.getPuzzleAtIndex(0) == null, and the
        // first-puzzle check only runs when the volume exists.
        if (!needsLoading && volume.getPuzzleAtIndex(0) == null || needsLoading)
        {
            if (volume == null)
            {
                volume = volumesManager.newVolume(volumeID);
            }
            
            // Each " - " in the name becomes a line break, so "A - B" shows on two lines.
            volume.setName(getResources().getString(R.string.SapInternalVolumeName1020).replace(" - ", "\n"));
            volume.setInfoPuzzlesCount(40);
            volume.setSmallThumbnail(BitmapFactory.decodeStream(assetManager.open("volumes/images/SymaPix.Vol.1020 - library.png")));
    		volume.setLargeThumbnail(BitmapFactory.decodeStream(assetManager.open("volumes/images/SymaPix.Vol.1020 - puzzles.png")));
    		
    		// If parsing throws, the error is only printed. The volume keeps its name and
    		// thumbnails, is not marked purchased or updated in the family, and is still added to
    		// the list below.
    		InputStream is = assetManager.open("volumes/SymaPix.Vol.1020 - Basic Logic Intro Pack 1.xml");
    		try
    		{
                GenInAppPurchaseManager.volumeParser(is, volume);
                
    		    // Built-in volumes are marked purchased, and their progress is recalculated before
    		    // the volume is stored back in the family.
    		    volume.setIsPurchased(true);
    		    volume.calculateProgress();
                volumesManager.getFamily().updateVolume(volume);
            }
    		catch (Exception e) {
                e.printStackTrace();
            }
        }
        volumes.add(volume);
        // Logs this volume's puzzle count and the family's total volume count after each block.
        Log.i("volume %s with %d puzzles, total volumes = %d", volume.getVolumeId(), volume.getPuzzles().size(), volumesManager.getFamily().getVolumes().size());

        // second volume
        
    	volumeID = "com.valvodex.SymaPix.Vol.1040".toLowerCase(Locale.ROOT);
        volume = volumesManager.getFamily().getVolumeWithId(volumeID);
        needsLoading = (volume == null || volume.getPuzzlesCount() == 0 || volume.getOrder() == 1040);
        // Same reload rules as the first volume, with 1040 as the order value that forces a
        // reload.
        if (!needsLoading && volume.getPuzzleAtIndex(0) == null || needsLoading)
        {
            if (volume == null)
            {
                volume = volumesManager.newVolume(volumeID);
            }
            
            volume.setName(getResources().getString(R.string.SapInternalVolumeName1040).replace(" - ", "\n"));
            volume.setInfoPuzzlesCount(40);
            volume.setSmallThumbnail(BitmapFactory.decodeStream(assetManager.open("volumes/images/SymaPix.Vol.1040 - library.png")));
    		volume.setLargeThumbnail(BitmapFactory.decodeStream(assetManager.open("volumes/images/SymaPix.Vol.1040 - puzzles.png")));
    		
    		InputStream is = assetManager.open("volumes/SymaPix.Vol.1040 - Basic Logic Intro Pack 2.xml");
    		try
    		{
                GenInAppPurchaseManager.volumeParser(is, volume);
                
    		    volume.setIsPurchased(true);
                volume.calculateProgress();
                
                volumesManager.getFamily().updateVolume(volume);
            }
    		catch (Exception e) {
                e.printStackTrace();
            }
        }
        volumes.add(volume);
        Log.i("volume %s with %d puzzles, total volumes = %d", volume.getVolumeId(), volume.getPuzzles().size(), volumesManager.getFamily().getVolumes().size());
        
        // third volume

        volumeID = "com.valvodex.SymaPix.Vol.1".toLowerCase(Locale.ROOT);
        volume = volumesManager.getFamily().getVolumeWithId(volumeID);
        // No order check here, so volumes 1 and 2 reload only when missing, empty or without a
        // first puzzle.
        needsLoading = (volume == null || volume.getPuzzlesCount() == 0);
        if (!needsLoading && volume.getPuzzleAtIndex(0) == null || needsLoading)
        {
            if (volume == null)
            {
                volume = volumesManager.newVolume(volumeID);
            }
            
            volume.setName(getResources().getString(R.string.SapInternalVolumeName1).replace(" - ", "\n"));
            volume.setInfoPuzzlesCount(40);
            volume.setSmallThumbnail(BitmapFactory.decodeStream(assetManager.open("volumes/images/thumbnail_library_01.png")));
    		volume.setLargeThumbnail(BitmapFactory.decodeStream(assetManager.open("volumes/images/thumbnail_puzzles_01.png")));
    		
    		InputStream is = assetManager.open("volumes/Sym-a-Pix_Vol1.xml");
    		try
    		{
                GenInAppPurchaseManager.volumeParser(is, volume);
                
    		    volume.setIsPurchased(true);
                volume.calculateProgress();
                
                volumesManager.getFamily().updateVolume(volume);
            }
    		catch (Exception e) {
                e.printStackTrace();
            }
        }
        volumes.add(volume);
        Log.i("volume %s with %d puzzles, total volumes = %d", volume.getVolumeId(), volume.getPuzzles().size(), volumesManager.getFamily().getVolumes().size());
        
        // fourth volume

        volumeID = "com.valvodex.SymaPix.Vol.2".toLowerCase(Locale.ROOT);
        volume = volumesManager.getFamily().getVolumeWithId(volumeID);
        needsLoading = (volume == null || volume.getPuzzlesCount() == 0);
        if (!needsLoading && volume.getPuzzleAtIndex(0) == null || needsLoading)
        {
            if (volume == null)
            {
                volume = volumesManager.newVolume(volumeID);
            }
            
            volume.setName(getResources().getString(R.string.SapInternalVolumeName2).replace(" - ", "\n"));
            volume.setInfoPuzzlesCount(40);
            volume.setSmallThumbnail(BitmapFactory.decodeStream(assetManager.open("volumes/images/thumbnail_library_02.png")));
    		volume.setLargeThumbnail(BitmapFactory.decodeStream(assetManager.open("volumes/images/thumbnail_puzzles_02.png")));
    		
    		InputStream is = assetManager.open("volumes/Sym-a-Pix_Vol2.xml");
    		try
    		{
                GenInAppPurchaseManager.volumeParser(is, volume);
                
    		    volume.setIsPurchased(true);
                volume.calculateProgress();
                
                volumesManager.getFamily().updateVolume(volume);
            }
    		catch (Exception e) {
                e.printStackTrace();
            }
        }
        volumes.add(volume);
        Log.i("volume %s with %d puzzles, total volumes = %d", volume.getVolumeId(), volume.getPuzzles().size(), volumesManager.getFamily().getVolumes().size());
        
        // last actions

        // remember number of builtin volumes
        builtinVolumesCount = 2;
        
        // order bultin volumes
        orderBuiltinVolumes(volumes);
    }
}
