/*
 * Runs the game as a Cocos2d-x activity: it loads the native libraries, sets up the GL surface and
 * an ad banner, and starts an analytics session. On start it downloads a zip from a server into
 * the app data directory and unzips it there. The zip is unzipped only if every entry resolves
 * inside that directory, and the zip is deleted afterwards either way. The overridden hooks
 * inherited from Cocos2dxActivity forward analytics pages, events and user commands. A bitmask of
 * detected related packages goes to native code through nativeSetInstalledApp only when it
 * changes.
 */
package com.bratedex.abulalite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import edu.gvsu.masl.asynchttp.Decompress;
import edu.gvsu.masl.asynchttp.HttpConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class AbulaLite extends Cocos2dxActivity {

	private Cocos2dxGLSurfaceView mGLView;
	private GoogleAnalyticsTracker mTracker;
	private AdView mAdView;
	/**
	 * Bitmask of related packages found on the last scan; it starts at 0, so the first scan
	 * notifies native code only if at least one package is found.
	 */
	private int mInstalledApp = 0;

	static {
		// Loaded in the static initializer so native methods such as nativeSetInstalledApp can
		// resolve before any instance runs.
		System.loadLibrary("cocos2d");
		System.loadLibrary("cocosdenshion");
		System.loadLibrary("game");
	}
	
	private String AdDir;
    private String AdFileName;
    private String AdUrl;
    private String PackageName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String packageName = getApplication().getPackageName();
        super.setPackageName(packageName);  
        PackageName = packageName;
        // AdFileName is the downloaded zip inside AdDir, and AdDir is also the unzip target.
        AdDir = "/data/data/" + packageName + "/";
        AdFileName = AdDir + "ad_push_stage.zip";
        AdUrl = "http://www.game-studio.example/androidpush.php?app=" + packageName;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.game_demo);

		mGLView = findViewById(R.id.game_gl_surfaceview);

		mGLView.setTextField(findViewById(R.id.textField));

		// Set the screen size for cocos2dx
		mGLView.post(new Runnable() {

			@Override
			public void run() {
				// Posted to the view so it runs after layout, when getHeight and getWidth report
				// the laid-out size.
				Cocos2dxActivity.screenHeight = mGLView.getHeight();
				Cocos2dxActivity.screenWidth = mGLView.getWidth();
			}
		});

		// Initialize AdView
		mAdView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest();
		mAdView.loadAd(adRequest);
		
		checkInstalledPackage();
		
		// Init Google Analytics
		mTracker = GoogleAnalyticsTracker.getInstance();

		// mTracker is set here; onDestroy and the analytics hooks dereference it, so they depend
		// on onCreate reaching this line.
		mTracker.startNewSession("UA-XXXXXXXX-X", 30, this);
		
		downloadProductList();
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		mTracker.stopSession();
	}
	
	@Override
	protected void OnAnalyticsPage(final String pageTag) {
		mTracker.trackPageView("/" + pageTag);
	}

	@Override
	protected void OnAnalyticsEvent(final String eventTag) {
		// Expects exactly three comma-separated parts; any other count is dropped. For example,
		// "exit,rate,0" gives category exit, action rate and label "0", with "|id=" and the device
		// id appended when one is available.
		String[] res = eventTag.split(",");
		if(res.length == 3){
	        try
	        {
	            String Id = Settings.System.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
	            if(Id != null)
	            	mTracker.trackEvent(res[0], res[1], res[2] + "|id=" + Id, 0);
	            else
	            	mTracker.trackEvent(res[0], res[1], res[2], 0);
	        }
	        catch(Exception e)
	        {
	        	// If the id lookup throws, the event is still sent, without the id suffix.
	        	mTracker.trackEvent(res[0], res[1], res[2], 0);
	        }
		}
	}
	
	@Override
	protected void OnUserCmd(final String cmd){
		// Unknown commands are ignored; "installed.app" rescans packages and may update native
		// state.
		if(cmd.equals("hide_ad"))
			mAdView.setVisibility(View.INVISIBLE);
		else if(cmd.equals("show_ad"))
			mAdView.setVisibility(View.VISIBLE);
		else if(cmd.equals("exit"))
			exitApp();
		else if(cmd.equals("installed.app"))
			checkInstalledPackage();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Forwards the activity lifecycle so the GL view pauses and resumes rendering with it.
		mGLView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mGLView.onResume();
	}
	
	private void exitApp(){
		// Buy and Rate open store pages and log an exit event; Exit pauses the GL view, finishes
		// the activity and ends the process.
		Dialog dialog = new AlertDialog.Builder(this)
			.setTitle("Abula Heroes Full Version")
			.setMessage("1.Two Campaigns(Sabinis and Ozera, 50 maps) \n2.More equip items")
			.setPositiveButton("Buy",
					new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int whichButton){
					Uri uri=Uri.parse("market://details?id=com.bratedex.abulatowerdefense");
					Intent intent=new Intent(Intent.ACTION_VIEW,uri);
					startActivity(intent);
					OnAnalyticsEvent("exit,fullverion,0");
				}
			})
			.setNeutralButton("Rate",
					new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int whichButton){
					Uri uri=Uri.parse("market://details?id="+PackageName);
					Intent intent=new Intent(Intent.ACTION_VIEW,uri);
					startActivity(intent);
					OnAnalyticsEvent("exit,rate,0");
				}
			})
			.setNegativeButton("Exit",
					new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int whichButton){
					mGLView.onPause();
					finish();
					System.exit(0);
				}
			})
			.create();
		dialog.show();
	}
	
	/**
	 * Ok ends the process the same way as Exit above; Cancel only dismisses the dialog.
	 */
	private void showDialog(String title, String msg){
		Dialog dialog = new AlertDialog.Builder(this)
			.setTitle(title)
			.setMessage(msg)
			.setPositiveButton("Ok",
					new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int whichButton){
					mGLView.onPause();
					finish();
					System.exit(0);
				}
			})
			.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int whichButton){
				}
			})
			.create();
		dialog.show();
	}
	
	private void checkInstalledPackage(){
		PackageManager pm = getPackageManager();
		List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		int installed_app = 0;
		for (ApplicationInfo packageInfo : packages) {
			// Each matching package ORs in its own bit; for example, if the second and fourth
			// names are installed, the mask is 0x02|0x08 = 10.
			if(packageInfo.packageName.equals("com.bratedex.abula"))
				installed_app |= 0x01;
			else if(packageInfo.packageName.equals("com.bratedex.abulatowerdefense"))
				installed_app |= 0x02;
			else if(packageInfo.packageName.equals("com.bratedex.herodefense"))
				installed_app |= 0x04;
			else if(packageInfo.packageName.equals("com.bratedex.herodefenselite"))
				installed_app |= 0x08;
		}
		
		// Native code is told only on a change, so repeated rescans with the same packages cost no
		// native call.
		if(mInstalledApp != installed_app){
			mInstalledApp = installed_app;
			nativeSetInstalledApp(installed_app);
		}
	}
	
	private static native void nativeSetInstalledApp(int installed);
	
	protected void downloadProductList() {
		Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 1: // download error
                    // For what 1, msg.obj carries the Exception.
                    Exception e = (Exception) msg.obj;
                    e.printStackTrace();
                    break;
                case 2: // file downloaded
                    // Extraction is skipped if any entry would land outside AdDir.
                    if (entriesStayInside(AdFileName, AdDir)) {
                        new Decompress(AdFileName, AdDir).unzip();
                    }
                    DeleteFile(AdFileName);
                    break;
                default:
                    break;
                }
            }
        };

        // The download runs asynchronously and reports back through the handler, so onCreate
        // returns before the file exists.
        new HttpConnection (handler).file(AdUrl, AdFileName);
	}
	
	private boolean entriesStayInside(String zipPath, String baseDir){
        ZipInputStream zin = null;
        try {
            // The trailing separator keeps a sibling such as "/data/data/pkgX" from passing as a
            // prefix of "/data/data/pkg".
            String base = new File(baseDir).getCanonicalPath() + File.separator;
            zin = new ZipInputStream(new FileInputStream(zipPath));
            ZipEntry ze;
            while ((ze = zin.getNextEntry()) != null) {
                // Canonicalizing resolves ".." segments, so an entry like "../x" ends up outside
                // base and fails startsWith.
                String target = new File(baseDir, ze.getName()).getCanonicalPath();
                // The second clause accepts an entry that resolves to the base directory itself.
                if (!target.startsWith(base) && !(target + File.separator).equals(base))
                    return false;
            }
            return true;
        }
        catch(IOException e){
            // An unreadable or missing zip counts as failure, so nothing is unzipped.
            return false;
        }
        finally {
            // Runs on every return path; an error while closing is ignored.
            if (zin != null) {
                try { zin.close(); } catch(IOException e){ }
            }
        }
    }
	
	/**
	 * Returns false if the file is absent, the deletion fails, or it throws.
	 */
	private boolean DeleteFile(String deletePath){
        boolean result = false;
        try {
            result = new File(deletePath).delete();
        }
        catch(Exception e){
        }
        return result;
    }
}
