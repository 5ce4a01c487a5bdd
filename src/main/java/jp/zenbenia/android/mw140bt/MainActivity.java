/*
 * Prints an image to a Bluetooth printer over an RFCOMM socket, or shows a screen for saving the
 * printer's address. onCreate reads the saved address from shared preferences. When one exists and
 * the launching intent carries an image (a shared stream URI or a "filename" extra), it builds a
 * DrawNoteView that scales, rotates and dithers the image to black and white, shows it, and starts
 * printing; otherwise it shows the settings layout. Printing runs on a worker thread: connect,
 * write three bytes, read a 32-byte reply, write the job, then read a reply again. Dialogs are
 * posted through mHandler to the main thread, and bt_sock, p_dialog and err_mes are shared between
 * the worker and those posted runnables.
 */
package jp.zenbenia.android.mw140bt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.EOFException;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class MainActivity extends Activity {

    /**
     * Set whenever onCreate got a file name, even if the image failed to load; in that case
     * getBitmap returns null and bt_send_job sends a short text line instead.
     */
    private DrawNoteView view = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothSocket bt_sock = null;
    private ProgressDialog p_dialog = null;
    private Handler mHandler = new Handler();
    /**
     * Written by bt_recv on the worker thread and read later by the runnable it posts to show the
     * alert.
     */
    private String err_mes = "";

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the adapter checks so the branch below can decide between printing and the
        // settings screen; setting_view reads it again.
        bt_addr = getSharedPreferences( "MW140BTFile", MODE_PRIVATE).getString("bt_addr", null);
        
		// On a new instance the field is still null, so these checks run on every create. With no
		// adapter the method returns before any content view is set.
		if (mBluetoothAdapter == null ) {
			mBluetoothAdapter =
				BluetoothAdapter.getDefaultAdapter();
			if ( mBluetoothAdapter == null ) {
				Log.d("mw140bt", "Error Bluetooth not support");
				return;
			}
			
			// Returns without a view; onActivityResult recreates the activity if the user turns
			// Bluetooth on, and this method then runs again.
			if (! mBluetoothAdapter.isEnabled() ) {				
				Intent enableIntent =
					new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent,REQUEST_ENABLE_BT);
				return ;
			}
		}

	    // No saved address, a share with no stream URI, or a failure while loading all fall
	    // through to the settings screen below.
	    if (bt_addr != null){
        	String action = getIntent().getAction();
        	
        	if ( Intent.ACTION_SEND.equals( action ) ) {  
	    		try{
		    		Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
		    		if( uri != null ){
		    			// The URI is passed on as a string; loadFromFile parses it back and opens
		    			// content URIs through the content resolver.
		    			String filename = uri.toString(); 
		    			view = new DrawNoteView(this, filename );
		    	        setContentView(view);
		    			start_print();
		    			return;	    			
		    		}
	    		}catch(final Exception ex) {
	    			Log.d("btoppput", ex.toString());
	    		}	    		
	    	}else{   
	            Bundle extras = getIntent().getExtras();
	    		if( extras != null && extras.getString("filename") != null ){
	    			String filename = extras.getString("filename"); 
	    			Log.d("mw140bt", filename);
	    			
	    			view = new DrawNoteView(this, filename );
	    	        setContentView(view);
	    			start_print();	    			
	    			return;
	    		}   		
	    	}
		}
		
		setting_view();
    }

	@Override 
	public void onStop(){
		  super.onStop();
		  
		  // Clearing the field here makes later posted runnables find null and skip their dismiss
		  // calls.
		  if (p_dialog != null) {
			  p_dialog.dismiss();
              p_dialog = null; 
		  }
	}  	
	
    // 設定画面
	private String bt_addr = null;
    /**
     * Shows the address form, pre-filled with the saved address, and saves the form's value when
     * the button is pressed.
     */
    private void setting_view(){
        setContentView(R.layout.main);
    	SharedPreferences pref = getSharedPreferences( "MW140BTFile", MODE_PRIVATE);
    	bt_addr = pref.getString("bt_addr", null);
    	
        if (bt_addr != null){
        	EditText et = findViewById(R.id.bt_addr);
            et.setText(bt_addr);
        }
        
        Button btn = findViewById(R.id.Button01);
        btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		    	SharedPreferences  pref = getSharedPreferences("MW140BTFile", MODE_PRIVATE);
		    	SharedPreferences.Editor editer = pref.edit();
                EditText et = findViewById(R.id.bt_addr);
                
                String addr = et.getText().toString();
		    	// toString never returns null, so only the length test matters. Empty text stores
		    	// null, which removes the key, so the next launch goes back to this screen.
		    	if ( addr != null && addr.length() > 0 ){		    		 
		    		// Upper-cased because checkBluetoothAddress accepts only upper-case hex
		    		// letters; for example "aa:bb:cc:dd:ee:ff" is saved as "AA:BB:CC:DD:EE:FF".
		    		// The format itself is not checked here.
		    		editer.putString("bt_addr", et.getText().toString().toUpperCase());
		    		editer.commit();
		    	}else{
			    	editer.putString("bt_addr", null);
			    	editer.commit();		    		
		    	}				
		    	// Closes the screen after saving; the address is used on the next launch.
		    	finish();				
			}
		});
    }
    
    // bluetooth有効確認インテントからの応答
    static final int REQUEST_ENABLE_BT = 10;
	@Override 
    protected void onActivityResult(int reqestCode, int resultCode, Intent data) {
        Log.d("mw140bt", "resultCode=" + resultCode);
        switch(reqestCode) {
        case REQUEST_ENABLE_BT:
            // The activity starts again, now with Bluetooth on. If the user declines, nothing more
            // happens.
            if (resultCode == RESULT_OK) {
                recreate();
            }
        }
    }
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		 super.onCreateOptionsMenu(menu);
		 // Id 0 is the value onOptionsItemSelected matches to start printing.
		 if (view != null ) menu.add( 0, 0, 0, "print" );
		 return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch ( item.getItemId() ) {
	      case 0:
	    	  start_print();
	    	  break;
	    }
	    return true;
	}	
	
    /**
     * Shows a connecting dialog on the main thread, then hands the blocking Bluetooth work to a
     * new thread. Does nothing when no image view exists.
     */
    private void start_print(){	
    	try{
	    	if (view != null){	    		
			    // The address and enabled checks only run when the adapter has not been fetched
			    // yet. Once onCreate has set it, start_print goes straight to the dialog and thread.
			    if (mBluetoothAdapter == null ) {
			        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			        if ( mBluetoothAdapter == null ) {
			            Log.d("mw140bt", "Error Bluetooth not support");
			            return;
			        }
			                    
	    			// Runs only on this branch; when onCreate has set the adapter, an invalid
	    			// address instead makes getRemoteDevice throw inside bt_print.
	    			if (! BluetoothAdapter.checkBluetoothAddress( bt_addr )) {
	    				Log.d("mw140bt", "Error bt_addr"+ bt_addr);		    			
	    				return;
	    			}

			        if ( ! mBluetoothAdapter.isEnabled() ) {				
			            Intent enableIntent =
			                new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			            startActivityForResult(enableIntent,REQUEST_ENABLE_BT);
			            return ;
			        }
				}
				
				// Any dialog left from an earlier print is dismissed so only one is shown.
				if (p_dialog != null) {
					p_dialog.dismiss();
					p_dialog = null;	    		
				}
				
				p_dialog = new ProgressDialog(this);
				p_dialog.setMessage( getString( R.string.con_mes ) );
				p_dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
					@Override
					public void onDismiss(DialogInterface dialog) {
					}
				});
				p_dialog.show();
	
			    // bt_print runs here because connect and the stream reads block.
			    new Thread(new Runnable() {
			    	public void run(){
			    		bt_print();
			    	}
			    }).start();	
			}
    	}catch(final Exception ex) {
    		Log.d("mw140bt", ex.toString());
    	}
    }
    
    private void bt_print(){
	    try {	
					
			if (mBluetoothAdapter == null) {
				return;
			}
			
			// シリアルポートプロファイル
			UUID uuid =
				UUID.fromString( "00001101-0000-1000-8000-00805F9B34FB" );
			
			// getRemoteDevice throws for an invalid address; that and a failed connect both end in
			// the error_not_found alert below.
			BluetoothDevice bd = mBluetoothAdapter.getRemoteDevice( bt_addr );
			bt_sock = bd.createRfcommSocketToServiceRecord( uuid );
			bt_sock.connect();
		}catch(final Exception ex) {
			Log.d("mw140bt", ex.toString());
			try{
				// The socket is closed before returning so a half-opened connection is not left
				// behind.
				if (bt_sock != null) bt_sock.close();
			}catch(final Exception e) {
				Log.d("mw140bt", e.toString());
			}
			mHandler.post(new Runnable() {
				public void run() {
					Alart_show(getString(R.string.error_not_found));
				}	
			});			
			return;			
		}
		
		try{
		
			// The four steps short-circuit: a failing step stops the chain. The second bt_recv
			// reads the reply that follows the job.
			if ( bt_send_status_request() ){
				if ( bt_recv() && bt_send_job()&& bt_recv() ){
				
					mHandler.post(new Runnable() {
						public void run() {
							if (p_dialog != null) {
								p_dialog.dismiss();
								p_dialog = null;
							}
						}	
					});
					// On success the socket is closed and the activity finishes; the dismiss
					// posted above may run after finish is called.
					bt_sock.close();
					finish();
					return;
				}
			}else{
				// Only a failed status request alerts here. bt_recv and bt_send_job post their own
				// alerts when they fail. In both cases the socket is closed below.
				mHandler.post(new Runnable() {
					public void run() {
							Alart_show("Error");
					}	
				});
			}
				
			bt_sock.close();

		}catch(final Exception ex) {
			// Errors here, including a failing close, are only logged; no alert is posted.
			Log.d("mw140bt", ex.toString());
			return;
		}
	}			

	private boolean bt_send_status_request(){
	    try {
			// The dialog swap is posted and not awaited, so the write below may happen before the
			// new dialog appears.
			mHandler.post(new Runnable() {
				public void run() {
					if (p_dialog != null) {
						p_dialog.dismiss();
						p_dialog = null;	    		
					}
					
					p_dialog = new ProgressDialog(MainActivity.this);
					p_dialog.setMessage( getString( R.string.prn_mes ) );
					p_dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
						@Override
						public void onDismiss(DialogInterface dialog) {
						}
					});
					p_dialog.show();
	
				}
			});
					
	    	OutputStream os = bt_sock.getOutputStream();
	    	byte[] szbuf;
	    	  	   
	    	// Only writes; the reply is read by the bt_recv call that follows in bt_print.
	    	szbuf = new byte[3];
	    	szbuf[0] = 0x1b;
	    	szbuf[1] = 0x69;
	    	szbuf[2] = 0x53;
	    	os.write( szbuf, 0, szbuf.length );
	  
	    	return true;
	    } catch(final Exception ex) {
	    	Log.d("mw140bt", ex.toString());
	    	return false;
	    }
    }

	/**
	 * Accumulates reads into cmd until at least 32 bytes have arrived, then tests fixed values in
	 * bytes 0 to 2, flag bits in bytes 8 and 9 and the value of byte 18. Every failed test marks
	 * an error, and matching messages are joined into err_mes, shown in one alert. Returns true
	 * only when no test fails; a read error posts a plain "Error" alert.
	 */
	private boolean bt_recv(){

    	byte[] szbuf = new byte[ 128 ];
    	byte[] cmd = new byte[ 128 ];
    	
    	int count = 0, nsize = 32;
    	boolean rFlag = true;

    	try {
			 		
	        InputStream in = bt_sock.getInputStream();
	        
	        while ( rFlag ){ 	    	
	        	int nRet = in.read( szbuf );
	        	if (nRet == -1 ) throw new EOFException("status reply cut short");
	        	for (int i = 0; i < nRet; ++i){
	        		// cmd holds 128 bytes; bytes past the first 32 are copied but never tested.
	        		cmd[ count++ ] = szbuf[i];	        			        		
	        	}
	        	
	        	// Nothing is checked until 32 bytes have arrived. If the stream ends first, that
	        	// fails like any other read error.
	        	if (count >= nsize){
	        		boolean eFlag = false;
	        		err_mes = "";
	        		
	        		// The cast is needed because Java bytes are signed: the byte 0x80 reads as
	        		// -128, while the literal 0x80 is the int 128.
	        		if (cmd[0] != (byte)0x80 ){
	        			err_mes += " cmd[0]";
	        			eFlag = true;
	        		}
	        		
	        		if (cmd[1] != 0x20 ){
	        			err_mes += " cmd[1]";
	        			eFlag = true;
	        		}

	        		if (cmd[2] != 0x42 ){
	        			err_mes += " cmd[2]";
	        			eFlag = true;
	        		}	        		
	        					        		
	        		// Any nonzero value fails, but only bits 0x01, 0x04, 0x08 and 0x40 add text.
	        		// For example 0x05 adds err00 and err02, while 0x02 fails with no text added.
	        		if (cmd[8] != 0 ){
	        			Log.d("mw140bt", "cmd[8]="+ cmd[8]);
	        			eFlag = true;

	        			if ( ( cmd[8] & 0x01 ) == 0x01 ){
	        				err_mes += " " + getString( R.string.err00 );
	        			}
	        			if ( ( cmd[8] & 0x04 ) == 0x04 ){
	        				err_mes += " " + getString( R.string.err02 );
	        			}
	        			if ( ( cmd[8] & 0x08 ) == 0x08 ){
	        				err_mes += " " + getString( R.string.err03 );
	        			}
	        			if ( ( cmd[8] & 0x40 ) == 0x40 ){
	        				err_mes += " " + getString( R.string.err06 );
	        			}
	        		}
	        		
	        		// Same pattern as byte 8, with bit 0x10 failing silently. The log shows the
	        		// signed value, so 0x80 is logged as -128; the mask tests are unaffected.
	        		if (cmd[9] != 0 ){
	        			Log.d("mw140bt", "cmd[9]="+ cmd[9]);
	        			
	        			eFlag = true;
	        			
	        			if ( ( cmd[9] & 0x01 ) == 0x01 ){
	        				err_mes += " " + getString( R.string.err10 );;
	        			}
	        			if ( ( cmd[9] & 0x02 ) == 0x02 ){
	        				err_mes += " " + getString( R.string.err11 );;
	        			}
	        			if ( ( cmd[9] & 0x04 ) == 0x04 ){
	        				err_mes += " " + getString( R.string.err12 );;
	        			}
	        			if ( ( cmd[9] & 0x08 ) == 0x08 ){
	        				err_mes += " " + getString( R.string.err13 );;
	        			}
	        			if ( ( cmd[9] & 0x20 ) == 0x20 ){
	        				err_mes += " " + getString( R.string.err15 );;
	        			}
	        			if ( ( cmd[9] & 0x40 ) == 0x40 ){
	        				err_mes += " " + getString( R.string.err16 );;
	        			}
	        			if ( ( cmd[9] & 0x80 ) == 0x80 ){
	        				err_mes += " " + getString( R.string.err17 );;
	        			}	        			    			
	        		}
	        		
	        		// Values 0 and 1 pass; only 2 fails, and other values also pass.
	        		if (cmd[18] == 0 ){
	        			
	        		}
	        		if (cmd[18] == 1 ){
	        			
	        		}
	        		if (cmd[18] == 2 ){
	        			eFlag = true;
	        		}	
	        		
	        		if ( eFlag ){
	        			mHandler.post(new Runnable() {
	        				public void run() {
	        					Alart_show(err_mes);
	        				}	
	        			});
	        			return false;
	        		}	        	
	        		
	        		// Leaves the loop after the first complete check, so later bytes are not read
	        		// by this call.
	        		break;  	         
	        	}
	        }

	        return true;  
   
	    }catch(final Exception ex) {
	    	Log.d("mw140bt", ex.toString());
	    	mHandler.post(new Runnable() {
	    		public void run() {
	    			Alart_show("Error");
	    		}
	    	});
	    	return false;  	    	
	    }
    }
	
	/**
	 * Builds the whole job in one 64 KiB buffer and writes it at once: three header commands, then
	 * one band per 24 pixel rows, then two trailing bytes. Each band is a 5-byte header plus 3
	 * bytes per column. A 387x580 bitmap gives 24 bands of 5 + 3*387 = 1166 bytes, 27984 in all,
	 * plus 10 header and 2 trailing bytes.
	 */
	private boolean bt_send_job(){

	    try {
		    OutputStream os = bt_sock.getOutputStream();
		    byte[] szbuf;
		    Bitmap bmp;
		    int z = 0;
		    szbuf = new byte[ 65536 ];
		    
		    		    
			szbuf[z++] = 0x1b; szbuf[z++] = 0x69; szbuf[z++] = 0x61; szbuf[z++] = 0x00;		//ESC i a 0
			    		
	        szbuf[z++] = 0x1b; szbuf[z++] = 0x40;			//初期化(1B,40)  
		    
		    szbuf[z++] = 0x1b; szbuf[z++] = 0x69; szbuf[z++] = 0x4C; szbuf[z++] = 0x00;	//ESC i L 0
		    
		    bmp = view.getBitmap();
		    if (bmp != null ){
		    	// Integer division drops leftover rows: a height of 580 gives 24 bands covering
		    	// 576 rows, and the last 4 rows are not sent.
		    	int y2 =  bmp.getHeight()/24;				// 24 = MW-140BTのLineHeight
				int x2 =  bmp.getWidth();				
			    			    	
				// No more than 60 bands are sent, whatever the bitmap height.
				for(int y=0; y < y2 && y < 60 ; y++){
	    			szbuf[ z++ ] = 0x1b;
	    			szbuf[ z++ ] = 0x2a;
	    			szbuf[ z++ ] = 0x27;
	    			
	    			// Width as two bytes, low byte first; for example 387 becomes 0x83, 0x01.
	    			szbuf[ z++ ] = (byte)(x2 & 0xff);
	    			szbuf[ z++ ] = (byte)((x2>>8) & 0xff);

		    		for(int x=0; x < x2; x++){
		    			int j = 0;
		    			// 1列24ドットを3バイトに詰める
		    			for(int c=0; c < 3; c++){		    				
		    				byte bImg = 0;
		    				
		    				if ( bmp.getPixel(x, y * 24 + j++) != Color.WHITE ) bImg |= 0x80;
		    				if ( bmp.getPixel(x, y * 24 + j++) != Color.WHITE ) bImg |= 0x40;
		    				if ( bmp.getPixel(x, y * 24 + j++) != Color.WHITE ) bImg |= 0x20;
		    				if ( bmp.getPixel(x, y * 24 + j++) != Color.WHITE ) bImg |= 0x10;

		    				if ( bmp.getPixel(x, y * 24 + j++) != Color.WHITE ) bImg |= 0x08;	
		    				if ( bmp.getPixel(x, y * 24 + j++) != Color.WHITE ) bImg |= 0x04;
		    				if ( bmp.getPixel(x, y * 24 + j++) != Color.WHITE ) bImg |= 0x02;
		    				if ( bmp.getPixel(x, y * 24 + j++) != Color.WHITE ) bImg |= 0x01;

		    				szbuf[z++] = bImg;
		    			}
		    		}
		    	}			    	
	
			}else{ 
				// Used when the image did not load, so the printer still gets a job.
				szbuf[z++] = 'A'; szbuf[z++] = 'B'; szbuf[z++] = 'C'; szbuf[z++] = 0x0d; szbuf[z++] = 0x0a; // テスト用文字	
			}

			szbuf[z++] = 0x0c;								//排紙コマンド
			szbuf[z++] = 0x1a;								//終了コマンド?
			
			// Only the first z bytes are written, so the unused rest of the buffer is never sent.
			os.write(szbuf,0,z);			
			
			return true;
		 } catch(final Exception ex) {
			Log.d("mw140bt", ex.toString());
			mHandler.post(new Runnable() {
				public void run() {
					Alart_show("Error");
				}
			});
			return false;
		 }
     }
	
	/**
	 * Uses the UI, so it must run on the main thread; callers on the worker thread reach it
	 * through mHandler.post. Dismisses any progress dialog first so the alert is not hidden.
	 */
	private void Alart_show(String mes){
		if (p_dialog != null) {
			p_dialog.dismiss();
			p_dialog = null;	    		
		}        			
		
	    new AlertDialog.Builder(MainActivity.this)
	        .setTitle(getString(R.string.error))
	        .setMessage(mes )
	        .show();	
	}

	/**
	 * Holds the processed black-and-white image and draws it at the top-left corner without
	 * scaling. Inner class, so it uses the activity's content resolver when loading.
	 */
	class DrawNoteView extends View {
		
		private Bitmap bmp = null;
        private Canvas bmpCanvas = null;

		private String filename = null;
		
	    public DrawNoteView(Context context, String filename) {
	        super(context);
	        
			this.filename = filename;
	        
	        this.setFocusable(true);
	        // The result is ignored; on failure bmp stays null.
	        loadFromFile(this.filename);	        	
	    }    
		
		@Override protected void onSizeChanged(
				int w,
				int h,
				int oldw,
				int oldh) {
			
			super.onSizeChanged(w, h, oldw, oldh);
		}

		@Override protected void onDraw(Canvas canvas) {
			if (bmp != null){
				canvas.drawBitmap(bmp, 0, 0, null); 
			}
		}     

		/**
		 * Opens content URIs through the content resolver; otherwise, or if that decode gives
		 * null, treats the string as a file path. A file-scheme URI string reaches the File check
		 * whole, scheme prefix included. Returns false when nothing decodes.
		 */
		public boolean loadFromFile(String filename ) {
			try{
				Bitmap tmp = null;
				Uri uri = Uri.parse(filename);
				if(uri != null && uri.getScheme() != null && uri.getScheme().equals("content")){
					InputStream is = getContentResolver().openInputStream(uri);
					tmp = BitmapFactory.decodeStream(is);						
					is.close();
				}

				if(tmp == null){
					if(new File( filename ).exists() == false){
						return false;
					}else{
						tmp = BitmapFactory.decodeFile(filename);
					}
				}

				int w;
				int h;
				if (tmp == null){
					return false;
				}else{
					w = tmp.getWidth();
					h = tmp.getHeight();

					float scale;
					// The longer side is scaled to 580 pixels; for example 1200x800 gives scale
					// 580/1200, about 0.483, and a result of about 580x387.
					if(h > w){
						scale = (float)580/h;
					}else{
						scale = (float)580/w;
					}

			        Matrix matrix = new Matrix();
			        matrix.setScale(scale, scale); 
					// A copy, so that setPixel below works when the scale is 1 and no new bitmap is made.
					tmp = Bitmap.createBitmap( tmp,0, 0, w, h,matrix, false).copy(Bitmap.Config.ARGB_8888, true);
				}

				if (tmp != null ){

					w = tmp.getWidth();
					h = tmp.getHeight();				
					// Landscape images are turned 90 degrees so the longer side runs down the
					// rows; 580x387 becomes 387x580.
					if (w > h ){
				        Matrix rot_matrix = new Matrix();
				        rot_matrix.setRotate(90);
				        tmp = Bitmap.createBitmap(tmp,0, 0, w, h, rot_matrix, false);	
					}

					w = tmp.getWidth();
					h = tmp.getHeight();
					
					// Indexed [x][y], the reverse of the loop order below.
					byte[][] temp = new byte[w][h];

					int r,g,b;
					int color;

					for(int y=0; y<h; y++){
						for(int x=0;x<w;x++){
							color = tmp.getPixel(x,y);
							// Gray is the plain average of red, green and blue, with alpha
							// ignored; for example (200, 100, 60) gives 120.
							r = (color & 0x00FF0000) >> 16;
							g = (color & 0x0000FF00) >> 8;
							b = color & 0x000000FF;
							temp[x][y]=(byte)((r+g+b)/3 & 0xFF);
						}
					}

					// 誤差拡散による2値化
					int e;
					// Error diffusion runs along each row only, and e restarts at 0 on every row.
					// For gray 100 throughout: 100 is below 128, so black, e = -100; next 100 +
					// 100 = 200, white, e = 55; next 100 - 55 = 45, black, e = -45.
					for(int y=0; y<h; y++){
						e=0;
						for(int x=0; x<w; x++){
							// The mask turns the stored signed byte back into 0 to 255.
							color=temp[x][y] & 0xFF;
							color=color-e;
							if(color>=128){
								e=255-color;
								temp[x][y]=(byte)0xFF;
							}else {
								e=0-color;
								temp[x][y]=(byte)0;
							}
						}
					}

					// Writes back only pure WHITE or BLACK, the values bt_send_job compares
					// against.
					for(int y=0; y<h; y++){
						for(int x=0; x<w; x++){
							if(temp[x][y]==(byte)0xFF){
								tmp.setPixel(x,y,Color.WHITE);
							}else {
								tmp.setPixel(x,y,Color.BLACK);
							}
						}
					}
								
					// The result is drawn onto a new white bitmap of the same size, which onDraw
					// and getBitmap use.
					bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			        bmpCanvas = new Canvas(bmp);
			        bmpCanvas.drawColor(Color.WHITE);
			        bmpCanvas.drawBitmap(tmp,0,0,null);
					return true;
			    }
				return false;
			}catch(final Exception ex) {
				Log.d("mw140bt", ex.toString());
				return false;
			}
		}	
        /**
         * Null when loading failed; bt_send_job then sends its text line instead of an image.
         */
        public Bitmap getBitmap(){
    		return bmp;
        }
		
	}
}
