/*
 * Runs the collage editor screen. It keeps the current Collage and its id, turns touches reported
 * through TouchHandler into collage-relative points using computeCollageLayout, and repaints the
 * drawing view after each edit. Adding photos, opening a saved collage, rendering and sharing all
 * go through pickers, onActivityResult and background tasks, with a managed progress dialog shown
 * around them. The design is written to storage whenever it is dirty, on pause and before
 * switching collages, and after a restart it is read back using the id saved in the instance
 * bundle. showProgress must store progressMessage before the dialog is shown, because
 * onPrepareDialog reads it.
 */
package com.dormerex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import com.dormerex.layout.BoundingBox;
import com.dormerex.layout.Collage;
import com.dormerex.layout.PileLayout;
import com.dormerex.layout.Size;
import com.dormerex.layout.TextItem;
import com.dormerex.util.CollageUtils;
import com.dormerex.util.FileStorage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import yuku.ambilwarna.AmbilWarnaDialog;

public class CollageCreatorControllerActivity extends Activity implements TouchHandler{

	/**
	 * The design being edited. onCreate assigns it, either from a restored design or through
	 * initCollage, so later handlers assume it is non-null.
	 */
	Collage collage;
	/**
	 * Storage key of the current collage; FileStorage uses it to locate the design file and the
	 * collage's copied images.
	 */
	String collageId;
	/**
	 * Text for the shared progress dialog; onCreateDialog and onPrepareDialog read it each time
	 * showProgress shows the dialog.
	 */
	String progressMessage;
	/**
	 * File a camera capture is expected to be written to; onActivityResult reads it back for
	 * request code 2.
	 */
	String pendingPhotoPath;
	/**
	 * Cached drawing view, filled in by onCreate or lazily by invalidateDrawingView.
	 */
	View drawingView;
	
	boolean isReady = true;
	
	private static final String TAG = "CollageCreatorCon";
	
	/**
	 * Bundle key under which onSaveInstanceState stores only the collage id, not the design
	 * itself.
	 */
	public static final String COLLAGE_ID_BUNDLE_KEY = "COLLAGE_ID_BUNDLE_KEY";
	
	/**
	 * Preference key holding the epoch-millisecond time of the last install prompt in
	 * onWindowFocusChanged.
	 */
	private static final String SHARED_PREF_ASKED_KEY_NAME = "asked_key"; 
	
	/**
	 * Repaints the collage view. If the cached field is still null, it looks the view up by id and
	 * caches it, and does nothing if the view is not found.
	 */
	final void invalidateDrawingView(){
		if(drawingView != null) drawingView.invalidate();
		else {
			drawingView = findViewById(R.id.onScreenDrawingView);
			if(drawingView != null)drawingView.invalidate();
		}
	}
	
	/**
	 * Returns true when the design is on storage: either nothing changed, or the write succeeded.
	 * It returns false when there is no collage, storage is not writable, or saveDesign fails.
	 * dirty is cleared only after a successful write, so a failed save is attempted again on the
	 * next call, such as the next onPause.
	 */
	final boolean saveCurrentCollageDesign(){
		boolean saved = false;
		
		Log.i(TAG,"saveCurrentCollageDesign called");
		
		if(collage == null || !CollageUtils.isExternalStorageWritable()){
			return saved;
		}
		
		if(collage.dirty){
			byte[] fileBytes = collage.toFileBytes();
			if(FileStorage.saveDesign(this, collageId, fileBytes)){
				collage.dirty = false;
				saved = true;
				Log.i(TAG,"collage design saved sucess");
			}
		}
		else saved = true;
		
		return saved;
	}
	
	/**
	 * Starts SaveDesignTask with no arguments. What the task does is defined by that class.
	 */
	private void saveDesignInBackground(){
		SaveDesignTask t = new SaveDesignTask(this);
		t.execute((Void[]) null);
	}
	
	/**
	 * Fits the collage's aspect ratio inside the canvas less 8 pixels of padding, centres it on
	 * the slack axis, and offsets it 3 pixels from the edges. Example: an 808x608 canvas becomes
	 * 800x600. A 400x400 collage has ratio 1, which is not less than 0.75, so the box is 600x600
	 * at (103, 3). An 800x400 collage has ratio 0.5, so the box is 800x400 at (3, 103).
	 */
	public BoundingBox computeCollageLayout(double canvasWidth, double canvasHeight){
		double paddingPixel = 8;
		
		canvasWidth -= paddingPixel;
		canvasHeight -= paddingPixel;
		
		double collageWidth = collage.width;
		double collageHeight = collage.height;
		
		Size collageSize;
		PointF collageOffset;
		
		// A flatter collage than the canvas fills the width and is centred vertically; otherwise
		// it fills the height and is centred horizontally.
		if(collageHeight / collageWidth < canvasHeight / canvasWidth)
		{
			collageSize = new Size(canvasWidth, canvasWidth / collageWidth * collageHeight);
			collageOffset = new PointF(3.0f, 3.0f + (float)((canvasHeight - collageSize.height)/2.0));
		}
		else
		{
			collageSize = new Size(collageWidth * (canvasHeight / collageHeight), canvasHeight);
			collageOffset = new PointF((float)((canvasWidth - collageSize.width)/2.0) + 3.0f, 3.0f);
		}
		
		return new BoundingBox(collageOffset.x, collageOffset.y, collageSize.width, collageSize.height);
    }
	
	
	/**
	 * Returns the file path stored in the media store's data column for the URI, or null when the
	 * query yields no cursor or no row.
	 */
	public String getImagePathFromUri(Uri uri) {
	     String selectedImagePath = null;
	     String [] filePathColumn = {MediaStore.Images.Media.DATA};
	     // managedQuery ties the cursor's lifecycle to the activity, so it is not closed here.
	     Cursor cursor = managedQuery(uri, filePathColumn, null, null, null);
	     if(cursor != null)
	     {
	         // getColumnIndexOrThrow throws IllegalArgumentException if the provider does not
	         // return the data column.
	         int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	         if(cursor.moveToFirst())
	             selectedImagePath = cursor.getString(columnIndex);
	     }
	     
	     return selectedImagePath;
	}  
	
	/**
	 * Marks the design dirty before changing the size, then refreshes the view, the buttons and
	 * the menu in the same order as the other edit handlers.
	 */
	public void resizeCollage(int width, int height){
		markCollageDirty();
		collage.setSize(width, height, true );
		invalidateDrawingView();
		updateButtonStates();
		refreshOptionsMenu();
		onCollageEdited();
	}
	
	/**
	 * Shadows are switched off while a finger is down and switched back on in onTouchUp.
	 * onTouchCancel routes through onTouchUp, so they are also restored when a gesture is
	 * cancelled.
	 */
	@Override
	public void onTouchDown(int width, int height, PointF point) {
		collage.shadowsDisabled = true;
		
		BoundingBox collageBox = computeCollageLayout(width, height);
		
		// Converts view coordinates into collage-box coordinates by subtracting the box origin.
		// The box size is passed along so the collage can scale the point to its own units.
		PointF pos = new PointF((float)(point.x -collageBox.left), (float)(point.y - collageBox.top));
		collage.onPressed(pos, collageBox.width, collageBox.height);
		
		invalidateDrawingView();
		onCollageEdited();
		updateButtonStates();
		refreshOptionsMenu();
	}

	/**
	 * Takes the result of a render. It dismisses the progress dialog first, so the dialog closes
	 * even when the bitmap is null or the file cannot be created.
	 */
	public void shareBitmap(Bitmap b){
		
		this.dismissProgress();
		
		if(b == null){ 
			return;
		}
		
		// Clears the cache before creating the temp file, so earlier exported images do not pile
		// up.
		CollageUtils.clearCache(this);
		
		File tmpImageFile = CollageUtils.createTempCollageFile(this);
		
		if(tmpImageFile == null) return;
		
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(tmpImageFile);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			// Writes the bitmap as a JPEG at quality 100. Closing the buffered stream flushes it
			// and also closes the underlying FileOutputStream.
			b.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			bos.close();
			
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		    shareIntent.setType("image/jpeg");
		    shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Checkout this Collage I made using DormeRex app!");
		    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Checkout this collage I made using DormeRex app from www.photo-app.example/download @PhotoApp #PhotoApp");
		    // The chooser opens only if the written file exists and is readable. Any I/O failure
		    // lands in the catch, is logged, and shows nothing.
		    if(tmpImageFile.exists() && tmpImageFile.canRead()){
		    	shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(tmpImageFile));
		    	startActivity(Intent.createChooser(shareIntent, "Share with"));
		    }
		} catch (Exception e) {
		
			Log.w(TAG, e);
		}
	}
	
	@Override
	public void draw(Canvas canvas, int width, int height) {
		// Uses the same layout as the touch handlers, so drawn positions and touch positions
		// agree.
		BoundingBox collageBox = computeCollageLayout(width,height);

		// After translating, the backdrop and the collage are drawn in box-local coordinates
		// starting at (0, 0).
		canvas.translate((float)collageBox.left, (float)collageBox.top);

		Paint mFillPaint = new Paint();
		mFillPaint.setAntiAlias(true);
		mFillPaint.setStyle(Paint.Style.FILL);
		// Semi-transparent fill with a drop shadow behind the collage area. Shadow layers on
		// shapes are drawn only with software rendering on many platform versions, which matches
		// onCreate setting a software layer on the drawing view.
		mFillPaint.setAlpha(128);
		mFillPaint.setShadowLayer(2, 2, 3, Color.BLACK);

		canvas.drawRect(0,0,(float)collageBox.width, (float)collageBox.height, mFillPaint);

		// Clips to the box so items dragged past the edge are not painted outside the collage
		// area.
		canvas.clipRect(new RectF(0,0, (float)collageBox.width, (float)collageBox.height));
		collage.draw(canvas, collageBox.width, collageBox.height, false);
	}
	
	/**
	 * Left empty here. It is called from both onCreateOptionsMenu and onPrepareOptionsMenu, so a
	 * subclass can adjust menu items each time the menu is rebuilt.
	 */
	public void setupMenu(Menu menu){}
	
	public void openCollage(String collageId) {
		// Reopening the collage that is already loaded is skipped, and no progress dialog is shown
		// in that case.
		if(!collageId.equals(this.collageId)){
			showProgress("Opening...");
			LoadCollageTask task = new LoadCollageTask(this);
			task.execute(collageId);
			
		}
	}
	
	/**
	 * Shows the progress dialog, then hands the list of source paths to AddPicturesTask.
	 */
	public void addPictures(ArrayList<String> picPaths) {
		this.showProgress("Adding Pictures...");

		AddPicturesTask task = new AddPicturesTask(this);
		task.execute(picPaths);
	}
	
	/**
	 * Without writable storage it shows the memory-card dialog instead. Otherwise it creates the
	 * no-media marker file before launching the picker.
	 */
	public void addPhotosButtonClicked(View v){
		if(!CollageUtils.isExternalStorageWritable()){
			CollageUtils.showMemoryCardDialog(this);
		}
		else {
			FileStorage.createNoMediaFile(this);
			pickPictures();
		}
	}
	
	@Override
	public void onTouchMove(int width, int height, PointF point) {
		// Marks the design dirty on every move event, but refreshes only the view. Buttons and
		// menu are refreshed on touch down and up.
		this.markCollageDirty();
		BoundingBox collageBox = computeCollageLayout(width, height);
		
		PointF mostRecent = new PointF((float)(point.x - collageBox.left), (float)(point.y - collageBox.top));
		collage.onDragged(mostRecent, collageBox.width, collageBox.height);
		
		invalidateDrawingView();
	}
	
	/**
	 * A null or empty message falls back to a default text. The field must be set before
	 * showDialog, because onPrepareDialog copies it into the reused dialog.
	 */
	public void showProgress(String message){
		
		if(message == null || message.length() <=0) message = "Processing...";
		
		progressMessage = message;
		
		showDialog(DOING_SOMETHING_DIALOG);
	}
	
	/**
	 * Id of the managed progress dialog, shared by showProgress, onCreateDialog, onPrepareDialog
	 * and dismissProgress.
	 */
	static final int DOING_SOMETHING_DIALOG = 1;
	
	/**
	 * Copies each source image into a new file in the current collage's storage, decodes it scaled
	 * with 256 passed to decodeScaled, and passes the new files to restorePhotos. A null or empty
	 * list returns before the design is marked dirty.
	 */
	public void addPicturesFromPaths(ArrayList<String> filename){
		
		if(filename == null || filename.isEmpty()) return;
		
		markCollageDirty();

		Map<String, Bitmap> newPics = new HashMap<String,Bitmap>();
		Set<String> resized = new HashSet<String>();
	    
		String filePath;

		//Copy resource to document directory
		//in preparation of an  collage 
		for(String curURI: filename){
			// A fresh destination URI is allocated for each source, even if the copy then fails.
			Uri newURI = FileStorage.newImageUri(this, collageId); 
			filePath = curURI;

			// A failed copy skips that source silently, so the collage gets only the images that
			// copied and decoded.
			if(FileStorage.copyFile(filePath, newURI.getPath())){

				String curImagePath;
				curImagePath = newURI.getPath();

				// Copies whose path is already in collage.photos are not decoded or added again.
				if(curImagePath != null && curImagePath.length() > 0 && !collage.photos.contains(curImagePath)){
					
					Bitmap curBitmap = CollageUtils.decodeScaled(curImagePath, 256);

					if(curBitmap != null){
						
						newPics.put(curImagePath, curBitmap);
						// Both collections end up with the same keys: each copied image that
						// decoded successfully.
						resized.add(curImagePath);
					}
				}
			}
		}


		//Restore photos in collage
		collage.restorePhotos(resized, newPics);

	}

	/**
	 * Returns the file paths chosen in a picker result, or an empty list. On API 18 and later a
	 * multi-select result comes in ClipData and is preferred over the single data URI. Items whose
	 * path is null or blank are dropped.
	 */
	public ArrayList<String> getPicturesFromIntent(Intent imageReturnedIntent){
		ArrayList<String> inPaths = new ArrayList<String>();
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if(imageReturnedIntent.getClipData() != null && imageReturnedIntent.getClipData().getItemCount() > 0){
				ClipData clip = imageReturnedIntent.getClipData();
				for(int i=0;i<clip.getItemCount();i++){
					ClipData.Item item = clip.getItemAt(i);
					Uri uri = item.getUri();
					String path = getImagePathFromUri(uri);
					if(path != null && path.trim().length() > 0)
						inPaths.add(path);
				}
			}
			else if(imageReturnedIntent.getData() != null) {
				String path = getImagePathFromUri(imageReturnedIntent.getData());
				if(path != null && path.trim().length() > 0)
					inPaths.add(path);
			}
		}
		else if(imageReturnedIntent.getData() != null) {
			String path = getImagePathFromUri(imageReturnedIntent.getData());
			if(path != null && path.trim().length() > 0)
				inPaths.add(path);
		}
		
		return inPaths;
	}
	
	@Override
	public void onTouchUp(int width, int height, PointF point) {
		// Re-enables the shadows that onTouchDown turned off, then lets the collage finish the
		// gesture at the release point.
		collage.shadowsDisabled = false;
		
		BoundingBox collageBox = computeCollageLayout(width, height);
		
		PointF pos = new PointF((float)(point.x -collageBox.left), (float)(point.y - collageBox.top));
		collage.onReleased(pos, collageBox.width, collageBox.height);
		
		invalidateDrawingView();
		onCollageEdited();
		updateButtonStates();
		refreshOptionsMenu();
	}

	/**
	 * A null or empty message falls back to a success text. The toast is posted with
	 * runOnUiThread, so this can be called from a worker thread.
	 */
	public void showMessage(String message){
		if(message == null || message.length() <=0)
			message = "Successfully Completed";

		runOnUiThread(new ToastRunnable(this,message));
		
	}

	/**
	 * Builds the style picker with a checkmark after the current style. The listener gets the
	 * index of the clicked item, so the order of the items array is what each index means. An
	 * unrecognised style leaves every entry unmarked.
	 */
	public void changeCollageType(View v){
		if(!CollageUtils.isExternalStorageWritable()){
		
			CollageUtils.showMemoryCardDialog(this);
			return;
		}
		
		String pileText = "Pile";
		String gridText = "Grid";
		String mosaicText = "Mosaic";
		String centerframeText = "Center Frame";
		String zigMosaicText = "Zig Mosaic";
		String hexagonText = "Photohive";
		
		if("pile".equals(collage.style)){
			pileText = "Pile " + this.getResources().getText(R.string.checkmark); 
		}
		else if("grid".equals(collage.style)){
			gridText = "Grid " + this.getResources().getText(R.string.checkmark); 
		}
		else if("mosaic".equals(collage.style)){
			mosaicText = "Mosaic " + this.getResources().getText(R.string.checkmark); 
		}
		else if("centerframe".equals(collage.style)){
			centerframeText = "Center Frame " + this.getResources().getText(R.string.checkmark); 
		}
		else if("zigmosaic".equals(collage.style)){
			zigMosaicText = "Zig Mosaic " + this.getResources().getText(R.string.checkmark); 
		}
		else if("hexagon".equals(collage.style)){
			hexagonText = "Photohive " + this.getResources().getText(R.string.checkmark); 
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select collage style");
		String[] items = {pileText,gridText, mosaicText,centerframeText, zigMosaicText, hexagonText};
		builder.setItems(items, new CollageTypeDialogListener(this));
		
		AlertDialog alert = builder.create();
		
		alert.setOwnerActivity(this);
		alert.show();
	}

	@Override
	public void onTouchCancel(int width, int height, PointF point) {
		// A cancelled gesture is finished exactly like a release at the last point.
		onTouchUp(width, height, point);
	}
	
	/**
	 * Both the design-saving task and the rendering task are started here. shareBitmap, which takes
	 * the rendered result, is what dismisses the progress dialog shown by generateCollage.
	 */
	public void exportCollage(View v){
		
		// Without writable storage it shows the memory-card dialog. Otherwise it starts the
		// background design save and the render in parallel.
		if(!CollageUtils.isExternalStorageWritable()){
			CollageUtils.showMemoryCardDialog(this);
		}
		else {
			saveDesignInBackground();
			generateCollage();
		}
	}

	/**
	 * Opens the store listing for the package that onWindowFocusChanged checks is installed.
	 */
	void openMarketListing() {
		  Uri marketUri = Uri.parse("market://details?id="+"com.silkenmermaid.turbocollageautomatic");
		  Intent myIntent = new Intent(Intent.ACTION_VIEW, marketUri);
		  startActivity(myIntent);
		  return;             
	}

	/**
	 * Writes the current design first, because initCollage replaces both the id and the collage
	 * object and the old one is otherwise lost.
	 */
	public void newCollage(){
		
		if(!CollageUtils.isExternalStorageWritable()){
			CollageUtils.showMemoryCardDialog(this);
		}
		else {
		
			this.saveCurrentCollageDesign();

			this.initCollage();

			int oldWidth = collage.width;
			int oldHeight = collage.height;

			int newWidth = oldWidth > oldHeight ? oldWidth : oldHeight;
			int newHeight = oldWidth > oldHeight ? oldHeight : oldWidth;

			//Keep landscape vs portrait orientation here
			if(drawingView != null && drawingView.getHeight() < drawingView.getWidth()){
				newWidth = oldWidth > oldHeight ? oldWidth : oldHeight;
				newHeight = oldWidth > oldHeight ? oldHeight : oldWidth;
			}
			else {
				newWidth = oldWidth > oldHeight ? oldHeight : oldWidth;
				newHeight = oldWidth > oldHeight ? oldWidth : oldHeight;
			}
			collage.setSize(newWidth, newHeight, false);
			updateControls();
			invalidateDrawingView();
	
			showMessage("New Collage Created");
		}
	}
	
	/**
	 * The current design is saved before the library opens, because the library may open or delete
	 * it. The result returns under request code 4.
	 */
	public void openCollageLibrary(){
		
		if(!CollageUtils.isExternalStorageWritable()){
			CollageUtils.showMemoryCardDialog(this);
		}
		else {
			//Save before opening collage library
			this.saveCurrentCollageDesign();

			Intent intent = new Intent(this, OpenCollageViewControllerActivity.class);
			this.startActivityForResult(intent, 4);
		}
	}
	
	
	
	/**
	 * Dispatches on request code: 2 for a camera capture, 1 for a single picked image, 6 for the
	 * system picker from pickPictures, 3 for the in-app gallery, 4 for the collage library, and 5
	 * for the text editor. Each branch returns, so only one runs.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
	    if (requestCode == 2) {
	        if (resultCode == RESULT_OK) {
	        	String photoPath = pendingPhotoPath;
	        	// The bounds-only decode reads just the header. A positive width shows the file is
	        	// a decodable image before it is added.
	        	if(photoPath != null && photoPath.length() > 0 && new File(photoPath).exists()){
	        		
	        		BitmapFactory.Options options = new BitmapFactory.Options();
	        		options.inJustDecodeBounds = true;
	        		BitmapFactory.decodeFile(photoPath, options);
	        		
	        		if(options.outWidth > 0){
		        		ArrayList<String> paths = new ArrayList<String>();
		        		paths.add(photoPath);
		            	addPictures(paths);
	        		}
	            }
	        	
	        }
	        return;
	    }
	    
	    if (requestCode == 1) {
	        if (resultCode == RESULT_OK) {  
	            Uri selectedImageUri = imageReturnedIntent.getData();
	            String filemanagerstring = selectedImageUri.getPath();
	            // Prefers the media-store path and falls back to the raw URI path when the store
	            // has no data column value.
	            String selectedImagePath = getImagePathFromUri(selectedImageUri);
	 
	            if (selectedImagePath != null){
	            	
	            	Log.i(TAG,"selectedImagePath:"+selectedImagePath); 
	            }
	            else {
	            	Log.i(TAG,"filemanagerstring:"+filemanagerstring);
	            	selectedImagePath = filemanagerstring;
	            }
	            
	            ArrayList<String> picPaths = new ArrayList<String>();
	            picPaths.add(selectedImagePath);
	            addPictures(picPaths);
	        }
	        return;
	    }
	    else if(requestCode == 6){
	    	if (resultCode == RESULT_OK) {  
	    		ArrayList<String> picPaths = getPicturesFromIntent(imageReturnedIntent);
	            addPictures(picPaths);
	    	}
	    	return;
	    }
	    else if(requestCode == 3){
	    	if (resultCode == RESULT_OK) {
	    		addPictures(imageReturnedIntent.getStringArrayListExtra("com.dormerex.android.AndroidCustomGalleryActivity.SELECTED_PICTURES"));
	    	}
	    	return;
	    }
	    else if(requestCode == 4){
	    	
			// Runs whatever the result code, because the library may have deleted the collage that
			// was open. A missing directory means a fresh collage is started before anything is
			// opened.
			if(collageId != null && collageId.length() > 0 && CollageUtils.isExternalStorageWritable()){

				String collageDir = FileStorage.getCollageDir(this, collageId);
				File dirFile = new File(collageDir);

				//If the current collage no longer exists, initialize a new one.
				if(!dirFile.exists()) initCollage();

			}
			
			if (resultCode == RESULT_OK) {
				openCollage(imageReturnedIntent.getStringExtra("OPEN_COLLAGE_WITH_ID"));
	    		
	    	}
	    	return;
	    }
	    else if(requestCode == 5){
	    	// A null result intent from the text editor is ignored entirely.
	    	if(imageReturnedIntent != null){
	    		if (resultCode == RESULT_OK) {
	    			
	    			// The editor's delete flag selects the text item at the returned index and
	    			// removes it through the normal delete path. That path also prunes files.
	    			if(imageReturnedIntent.hasExtra("EDIT_TEXT_PARAM_DELETE_THIS")) {
	    				collage.selectItem(imageReturnedIntent.getIntExtra("EDIT_TEXT_PARAM_TEXT_INDEX", -1));
	    				removeSelectedPictureOrText(null);
	    			}
	    			else {
	    				// Otherwise it applies the edited content, colour and shadow flag to the
	    				// item at the returned index. Colour defaults to black and shadows default
	    				// to on when the extras are absent.
	    				markCollageDirty();
	    				collage.selectItem(imageReturnedIntent.getIntExtra("EDIT_TEXT_PARAM_TEXT_INDEX", -1));
	    				collage.setSelectedText(imageReturnedIntent.getStringExtra("EDIT_TEXT_PARAM_CONTENT"));
	    				collage.setSelectedTextColor(imageReturnedIntent.getIntExtra("EDIT_TEXT_PARAM_COLOR", Color.BLACK));
	    				collage.setSelectedShadow(imageReturnedIntent.getBooleanExtra("EDIT_TEXT_PARAM_SHADOWS", true));
	    				invalidateDrawingView();
	    			}
				} 
	    		else if(resultCode == RESULT_CANCELED) {
	    			// Cancelling a text item that had only just been added removes it, so an empty
	    			// placeholder does not stay in the collage.
	    			if(imageReturnedIntent.getBooleanExtra("EDIT_TEXT_PARAM_NEWLY_ADDED", false)){
	    				collage.selectItem(imageReturnedIntent.getIntExtra("EDIT_TEXT_PARAM_TEXT_INDEX", -1));
	    				removeSelectedPictureOrText(null);
	    			}
				}
	    	}
	    }
	    
	}	
	
	/**
	 * Starts an unsaved pile collage under a new random id. Nothing is written until the design is
	 * marked dirty and saved.
	 */
	public void initCollage(){
		collageId = CollageUtils.randomId();
		collage = new PileLayout(this);
	}
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restores the collage whose id is in the bundle by reading its design from storage,
        // parsing it and loading its bitmaps. Any missing id, empty file or parse failure falls
        // through to initCollage.
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setActionBar(toolbar);
        
        //Re-open collage if we can retrive it from bundle.
        if(savedInstanceState != null && savedInstanceState.getString(COLLAGE_ID_BUNDLE_KEY) != null){
        	String savedCollageId = savedInstanceState.getString(COLLAGE_ID_BUNDLE_KEY);
        	if(savedCollageId != null && savedCollageId.trim().length() > 0){
	        	byte[] data = FileStorage.readDesign(this, savedCollageId);
	        	if(data != null && data.length > 0){
	        		Collage newCollage = Collage.fromBytes(this, data, savedCollageId);
	        		if(newCollage != null){
	        			Collage.loadBitmaps(newCollage);
		        		collage = newCollage;
		        		collageId = savedCollageId;
	        		}
	        	}
        	}
        }
        
        // A collage must exist before updateControls, which reads collage.style and its selection.
        if(collage == null) initCollage();
        
        updateControls();
        
        drawingView = findViewById(R.id.onScreenDrawingView);
        // The software layer lets the shadow layers drawn in draw() appear.
        drawingView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
    
    /**
     * Dialog ids handled by onCreateDialog alongside DOING_SOMETHING_DIALOG.
     */
    private static final int MARKET_UNREACHABLE_DIALOG = 6;
    private static final int DIALOG_UNLICENSED = 7;
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // A managed dialog is created once and reused, so the message is refreshed here on every
        // showDialog call.
        switch(id) {
	        case DOING_SOMETHING_DIALOG:

	            Log.i(TAG,"onPrepareDialog DOING_SOMETHING_DIALOG called");
	            ProgressDialog progressBar = (ProgressDialog)dialog;
	      	  	progressBar.setMessage(progressMessage);
	            break;
	          
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) { 
    	    // Ids that are not handled return null.
    	    Dialog dialog = null;
    	    AlertDialog.Builder builder;

    	    switch(id) {
    	    	case DIALOG_UNLICENSED:
    	    		builder = new AlertDialog.Builder(this);
    	    		dialog = builder.setTitle(R.string.unlicensed_dialog_title)
  	            		   	.setMessage(R.string.unlicensed_dialog_body)
  	            		   	.setCancelable(false)
  	            		   	.setPositiveButton(R.string.buy_button, new ConfirmDialogListener(this))
  	            		   	.setNegativeButton(R.string.quit_button, new FinishClickListener(this))
  	            		   	.create(); 
    	    		
	            break;
           case DOING_SOMETHING_DIALOG:
        	      ProgressDialog progressBar = new ProgressDialog(this);
        	      
        	      progressBar.setMessage(progressMessage);
        	      progressBar.setIndeterminate(true);
        	      dialog = progressBar;
           	      break;
                       
           case MARKET_UNREACHABLE_DIALOG:
                builder = new AlertDialog.Builder(this);
                builder.setTitle("Android Market unreachable");
                builder.setMessage("We are not able to reach Android Market. Please try again later.");
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setNeutralButton("OK", new EmptyClickListener(this));
                dialog = builder.create();
                
                break;                        
	        }
    	    
    	    return dialog; 
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.collage_creator_controller_menu, menu);
        
        setupMenu(menu);
        
        return true;
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
        case R.id.add_photos:
            addPhotosButtonClicked(null);
            break;
        case R.id.share:

            exportCollage(null);
            break;
        case R.id.new_collage:
            newCollage();
            break;
        case R.id.collage_library:
            openCollageLibrary();
            break;
        case R.id.switch_orientation:
            switchOrientation();
            break;
        case R.id.select_size:
            int maxSize, minSize;

            // maxSize and minSize ignore orientation, so 800x600 and 600x800 both tick "8 X 6".
            // Sizes not in the list get no checkmark.
            if (collage.width > collage.height) {
                maxSize = collage.width;
            } else {
                maxSize = collage.height;
            }

            if (collage.width > collage.height) {
                minSize = collage.height;
            } else {
                minSize = collage.width;
            }

            String forEightBySixPhoto = "8 X 6";
            String forSevenByFivePhoto = "7 X 5";
            String forSixByFourPhoto = "6 X 4";
            String forSquarePhoto = "Square";
            String forA4Photo = "A4";
            String forFacebookPhoto = "Facebook Cover Photo";
            
            if (maxSize == 800 && minSize == 800) {
                forSquarePhoto = "Square " + this.getResources().getText(R.string.checkmark);
            } else if (maxSize == 800 && minSize == 600) {
                forEightBySixPhoto = "8 X 6 " + this.getResources().getText(R.string.checkmark);
            } else if (maxSize == 840 && minSize == 600) {
                forSevenByFivePhoto = "7 X 5 " + this.getResources().getText(R.string.checkmark);
            } else if (maxSize == 840 && minSize == 594) {
                forA4Photo = "A4 " + this.getResources().getText(R.string.checkmark);
            } else if (maxSize == 840 && minSize == 560) {
                forSixByFourPhoto = "6 X 4 " + this.getResources().getText(R.string.checkmark);
            } else if(maxSize == 851 && minSize == 315) {
            	forFacebookPhoto = "Facebook Cover Photo "+ this.getResources().getText(R.string.checkmark);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select size");

            // CanvasSizeDialogListener receives the index of the clicked item, so the order here
            // determines which size each index selects.
            String[] items = { forSquarePhoto, forEightBySixPhoto, forSevenByFivePhoto, forA4Photo, forSixByFourPhoto,forFacebookPhoto };
            builder.setItems(items, new CanvasSizeDialogListener(this));

            AlertDialog alert = builder.create();

            alert.setOwnerActivity(this);
            alert.show();
            break;
            
        case R.id.change_background_color:
        	new AmbilWarnaDialog(this, collage.backgroundColor, new ColorPickerListener(this)).show();
        	break;
            
        case R.id.update_to_automatic:
            
            openMarketListing();
            break;
        case R.id.text:
            
            showTextMenu();
            break;
            
        default:
            retVal = super.onOptionsItemSelected(item);
            break;
        }
        return retVal;
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        Log.i(TAG,"onPause called");
        // Saves on every pause, so the design and any unsaved edits survive the activity being
        // stopped. The dirty check makes this a no-op when nothing changed.
        this.saveCurrentCollageDesign();

    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	setupMenu(menu);
        return true;
    }

    
    @Override
	protected void onResume() {
        super.onResume();
        
        updateControls();
        
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
    	// Only the id goes in the bundle. onCreate reloads the design from storage, which depends
    	// on the save attempted in onPause.
    	if(collage != null &&  collageId != null && collageId.length() > 0){
        	outState.putString(COLLAGE_ID_BUNDLE_KEY, collageId);
    	}
    }

    
    @Override
    protected void onStart() {
        super.onStart();
        
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        
        // When the package is not installed, the prompt appears at most once per 24 hours. The
        // interval is 86,400,000 ms, and a stored -1 means it has never been asked.
        boolean isInstalled = CollageUtils.isPackageInstalled("com.silkenmermaid.turbocollageautomatic", this);
        if(!isInstalled){
            
        	SharedPreferences sharedPref = this.getPreferences(Context.MODE_PRIVATE);
        	boolean askAgain = false;
    		long interval = 1000 * 60 * 60 * 24;//24 hours 	

    		long lastAsked = sharedPref.getLong(SHARED_PREF_ASKED_KEY_NAME, -1);
    		
    		if(lastAsked == -1) {
    			askAgain = true;
    		}
    		else {
    			long now = new Date().getTime();
    			long diff = now - lastAsked;
    			
    			if(diff > interval) askAgain = true;
    		}
    		
    		if(askAgain){
    			
    			// The time is stored before the dialog is shown, so repeated focus changes within
    			// the interval do not prompt again.
    			SharedPreferences.Editor editor = sharedPref.edit();
    			
    			long now = new Date().getTime();
    			editor.putLong(SHARED_PREF_ASKED_KEY_NAME, now);
    			editor.commit();
    			
	            AlertDialog.Builder builder = new AlertDialog.Builder(this);
	            builder.setMessage("Our new free app, DormeRex Automatic, is now available. DormeRex Automatic will replace this app in future.\n\nDownload while it's free!")
	                   .setTitle("DormeRex Automatic")
	            	   .setCancelable(false)
	                   .setPositiveButton("Download", new ConfirmDialogListener(this));
	            AlertDialog alert = builder.create();
	            alert.show();
    		}
	            
        	
          }
    }
  
	/**
	 * Builds the text menu: "Add Text" at index 0, one "Edit" entry per text item at indexes 1 to
	 * n, and "Cancel" at n+1. Example: two text items give four entries, with Cancel at index 3.
	 */
	public void showTextMenu(){
		if(!CollageUtils.isExternalStorageWritable()){
			CollageUtils.showMemoryCardDialog(this);
			return;
		}
		
		String[] items = new String[collage.textItems.size() + 1 + 1];
		int cur = 0;
		items[cur++] = "Add Text";
		
		for(int i=0;i<collage.textItems.size();i++){
			TextItem item = collage.textItems.get(i);
			items[cur++] = "Edit " + "\"" + item.text + "\"" ;
		}
		
		items[cur++] = "Cancel";
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setItems(items, new TextEditDialogListener(this));
		
		AlertDialog alert = builder.create();
		
		alert.setOwnerActivity(this);
		alert.show();
	}

	/**
	 * Sets the flag that saveCurrentCollageDesign checks before writing.
	 */
	public void markCollageDirty(){
		collage.dirty = true;
	}
	
	/**
	 * Only the pile layout has z-order, so other styles are still marked dirty and refreshed but
	 * their order is unchanged.
	 */
	public void moveSelectedPictureDown(View view)
	{
		markCollageDirty();
		if("pile".equals(collage.style)){
			((PileLayout)collage).sendToBack();
		}
		invalidateDrawingView();
		updateButtonStates();
		refreshOptionsMenu();
		onCollageEdited();
	}
	
	public void moveSelectedPictureUp(View v)
	{
		markCollageDirty();
		if("pile".equals(collage.style)){
			((PileLayout)collage).bringToFront();
		}
		invalidateDrawingView();
		updateButtonStates();
		refreshOptionsMenu();
		onCollageEdited();
	}

	public void switchOrientation(){
		markCollageDirty();
		collage.autoOrient();
		invalidateDrawingView();
		updateButtonStates();
		refreshOptionsMenu();
		onCollageEdited();
	}
	

	public void addText(){
		markCollageDirty();
		collage.addText();
		invalidateDrawingView();
		onCollageEdited();
		updateButtonStates();
		refreshOptionsMenu();
	}
	
	public void shuffle(View v){
		markCollageDirty();
		collage.shuffle();
		
		invalidateDrawingView();
		updateButtonStates();
		refreshOptionsMenu();
		onCollageEdited();
	}
	
	/**
	 * Left empty here. It is called after each edit and from updateControls, so a subclass can
	 * hook into them.
	 */
	public void onCollageEdited(){
	}

	public void onCollageCleared(){
	}

	public void updateTitle(){
	}
	
	/**
	 * Deletes the selected item, then passes the remaining photo list and background path to
	 * deleteUnlisted.
	 */
	public void removeSelectedPictureOrText(View v)
	{
		markCollageDirty();
		collage.deleteSelected();
		invalidateDrawingView();
		
		updateButtonStates();
		refreshOptionsMenu();
		onCollageEdited();
		
		FileStorage.deleteUnlisted(this, collageId, collage.photos, collage.backgroundPath);
	}

	public void refreshOptionsMenu(){
		invalidateOptionsMenu();
	}
	
	/**
	 * Tries an explicit third-party picker activity first. If it does not resolve, it builds a
	 * generic GET_CONTENT intent. If nothing handles that either, it opens the in-app gallery
	 * under request code 3; otherwise it shows a chooser under request code 6.
	 */
	public void pickPictures() {
		Intent photoPickerIntent = new Intent();
	    photoPickerIntent.setType("image/*");
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// Multi-select is requested only on API 18 and later, matching the ClipData handling
			// in getPicturesFromIntent.
			photoPickerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
			
		}
		photoPickerIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
		
		//Prefer the Google Photos picker when it is available
		boolean found = false;
		photoPickerIntent.setClassName("com.google.android.apps.photos", "com.google.android.apps.photos.picker.external.ExternalPickerActivity");

		PackageManager pm = getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(photoPickerIntent, 0);
		
		if(activities != null && activities.size() > 0){
			found = true;
		}
		
		if(!found){
		    photoPickerIntent = new Intent();

			photoPickerIntent.setType("image/*");
			
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
				photoPickerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
				
			}
			photoPickerIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		    
		    photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);

		    activities = pm.queryIntentActivities(photoPickerIntent, 0);
		    if(activities == null || activities.isEmpty()){
		    	startActivityForResult(new Intent(this, AndroidCustomGalleryActivity.class), 3);
		    	return;
		    }
		}


		startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Picture"), 6); 
    } 
	
	/**
	 * Resyncs the menu, the edit hook, the visibility of the move buttons and the enabled state of
	 * each button with the current collage.
	 */
	public void updateControls(){
		refreshOptionsMenu();
		onCollageEdited();
		updateMoveButtons();
		updateButtonStates();
	}
	
	public void updateButtonStates(){
		
		ImageButton btn = (ImageButton)findViewById(R.id.deleteButton);
		
		if(btn != null){
			// Delete depends on a selection, while the up and down buttons depend on hasHover, so
			// they can be enabled independently.
			boolean canDelete =  collage.hasSelection();
			if(canDelete) 
			{
				btn.setEnabled(true);
				btn.setImageResource(R.drawable.trash);
			}
			else {
				btn.setEnabled(false);
				btn.setImageResource(R.drawable.trash_gray);
			}
		}
		
		btn = (ImageButton)findViewById(R.id.moveUpButton);
		
		if(btn != null){
			boolean canMoveUp = collage.hasHover();
			if(canMoveUp) {
				btn.setEnabled(true);
				btn.setImageResource(R.drawable.up);
			}
			else {
				btn.setEnabled(false);
				btn.setImageResource(R.drawable.up_gray);
			}
		}
		
		btn = (ImageButton)findViewById(R.id.moveDownButton);
		
		if(btn != null){
			boolean canMoveDown = collage.hasHover();
			if(canMoveDown) {
				btn.setEnabled(true);
				btn.setImageResource(R.drawable.down);
			}
			else {
				btn.setEnabled(false);
				btn.setImageResource(R.drawable.down_gray);
			}
		}
	}
	
	public void updateMoveButtons(){
		// The z-order buttons and their separators are visible only for the pile style, the one
		// style the move handlers act on.
		if("pile".equals(collage.style)){

			ImageButton btn = (ImageButton)findViewById(R.id.moveUpButton);
			if(btn != null) btn.setVisibility(View.VISIBLE);

			btn = (ImageButton)findViewById(R.id.moveDownButton);
			if(btn != null) btn.setVisibility(View.VISIBLE);

			View view = findViewById(R.id.separator1);
			if(view != null) view.setVisibility(View.VISIBLE);
			
			view = findViewById(R.id.separator2);
			if(view != null) view.setVisibility(View.VISIBLE);
		}
		else {

			ImageButton btn = (ImageButton)findViewById(R.id.moveUpButton);
			if(btn != null) btn.setVisibility(View.GONE);

			btn = (ImageButton)findViewById(R.id.moveDownButton);
			if(btn != null) btn.setVisibility(View.GONE);

			View view = findViewById(R.id.separator1);
			if(view != null) view.setVisibility(View.GONE);
			
			view = findViewById(R.id.separator2);
			if(view != null) view.setVisibility(View.GONE);
		}
	}
		
	public void generateCollage(){
		
		// Shows progress, then starts RenderCollageTask with argument 2. shareBitmap, which takes
		// the rendered bitmap, closes the dialog.
		this.showProgress("Generating Collage...");
		
		RenderCollageTask task = new RenderCollageTask(this);
		task.execute(2);
	}
	
    public void dismissProgress(){
    	
    	// dismissDialog throws when the dialog has not been shown through showDialog. The
    	// exception is logged, so repeated or early dismissals do no harm.
    	try {
        	dismissDialog(DOING_SOMETHING_DIALOG);
    	}
    	catch(Exception e){
    		Log.w(TAG, e);
    	}
    }
}
