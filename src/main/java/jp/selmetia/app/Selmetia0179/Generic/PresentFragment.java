/*
 * Shows one redeemable offer page for the page code held by the main activity, sized to the screen
 * by a width-over-320 factor. onCreateView scales each view, parses the page's article plist and
 * the menu plist from the app's files directory, fills the labels, and loads earlier redemptions
 * from present.plist into a map. The redeem button opens a confirmation dialog; accepting it calls
 * showCoupon, which makes a nine-digit ID, shows it, records it under "viewCode:itemID" and
 * rewrites present.plist. setPresent reads that map to enable the button, or to dim it and show
 * the stored ID. A shared locked flag, set by setLock for 500 ms, drops repeated taps on every
 * button.
 */
package jp.selmetia.app.Selmetia0179.Generic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0179.MainActivity;
import jp.selmetia.app.Selmetia0179.R;
import jp.selmetia.app.Selmetia0179.Util.PlistParser;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * Implements the touch listener only to darken and restore the menu button's tint while it is
 * pressed.
 */
public class PresentFragment extends Fragment implements View.OnTouchListener {

	/**
	 * Set in onAttach; onCreateView uses it from its first lines, so the fragment must be attached
	 * to a MainActivity first.
	 */
	private MainActivity mainActivity;
	
	private int width;
	private int height;
	/**
	 * Width divided by 320; at a width of 1080 px it is 3.375, so a 44-unit toolbar height becomes
	 * 148 px after the int cast.
	 */
	private float factor;
	
	/**
	 * True for 500 ms after any handled tap; each click handler returns early while it is set.
	 */
	private boolean locked = false;
	
	/**
	 * Maps lookup keys such as "data:"+code or "image:"+code+"/1" to file names under the files
	 * directory.
	 */
	private HashMap<String,String> fileNames;
	/**
	 * Keys are "viewCode:itemID" and values are the issued IDs; it stays null if loading the
	 * article or menu fails, which setPresent treats as not redeemable.
	 */
	private HashMap<String,String> present;
	private HashMap<String, String> article;
	private String viewCode;
	
	private TextView idLabel;
	private TextView caution2TextView;
	private Button presentButton;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle){
    	
    	// Inside the anonymous listeners "this" is the listener, so the fragment is captured here
    	// for removeModal.
    	final PresentFragment that = this;
    	
        View view = inflater.inflate(R.layout.fragment_present, viewGroup, false);
        
        // ビューサイズの取得
        width = mainActivity.mainContainer.getWidth();
        height = mainActivity.mainContainer.getHeight();
        factor = width / 320f ;
        
        // ツールバーのサイズ調整
        FrameLayout toolbar = (FrameLayout)view.findViewById(R.id.toolbar);
        // Replaces the XML params, keeping the width and scaling only the height.
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(
        		toolbar.getLayoutParams().width,
        		(int)(toolbar.getLayoutParams().height * factor)
        		));

        // タイトルに合わせて設定
        TextView titleLabel = (TextView)view.findViewById(R.id.title_label);
        // getTextSize returns pixels, so setting the product back in PX units scales it once
        // without another density conversion.
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize()*factor);
        
        // 補足に合わせて設定
        TextView subjectLabel = (TextView)view.findViewById(R.id.subject_label);
        subjectLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, subjectLabel.getTextSize()*factor);
        LinearLayout.LayoutParams subjectParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        subjectParams.gravity = Gravity.TOP | Gravity.LEFT;
        // Reads each margin from the params still attached from XML, before setLayoutParams swaps
        // them out.
        subjectParams.setMargins(
        		(int)(((ViewGroup.MarginLayoutParams)subjectLabel.getLayoutParams()).leftMargin*factor),
        		(int)(((ViewGroup.MarginLayoutParams)subjectLabel.getLayoutParams()).topMargin*factor),
        		(int)(((ViewGroup.MarginLayoutParams)subjectLabel.getLayoutParams()).rightMargin*factor),
        		(int)(((ViewGroup.MarginLayoutParams)subjectLabel.getLayoutParams()).bottomMargin*factor)
        		);
        subjectLabel.setLayoutParams(subjectParams);
        
        
        // テキストに合わせて設定
        TextView textView = (TextView)view.findViewById(R.id.text_view);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize()*factor);
        
        // IDに合わせて設定
        idLabel = (TextView)view.findViewById(R.id.id_label);
        idLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, idLabel.getTextSize()*factor);
        
        // 注意書きに合わせて設定
        caution2TextView = (TextView)view.findViewById(R.id.caution2_text_view);
        caution2TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, caution2TextView.getTextSize()*factor);
        
        presentButton = (Button)view.findViewById(R.id.present_button);
        presentButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, presentButton.getTextSize()*factor);
        presentButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A second tap within 500 ms is ignored; setLock starts that window before the
				// dialog opens.
				if(locked==true) return;setLock();
				// クーポンを開く
				openCoupon();
			}
		});
        
        // セパレータに合わせて設定
        FrameLayout lineView = (FrameLayout)view.findViewById(R.id.line_view);
        LinearLayout.LayoutParams lineViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(lineView.getLayoutParams().height*factor));
        lineViewParams.gravity = Gravity.TOP | Gravity.LEFT;
        lineViewParams.setMargins(
        		(int)(((ViewGroup.MarginLayoutParams)lineView.getLayoutParams()).leftMargin*factor),
        		(int)(((ViewGroup.MarginLayoutParams)lineView.getLayoutParams()).topMargin*factor),
        		(int)(((ViewGroup.MarginLayoutParams)lineView.getLayoutParams()).rightMargin*factor),
        		(int)(((ViewGroup.MarginLayoutParams)lineView.getLayoutParams()).bottomMargin*factor)
        		);
        lineView.setLayoutParams(lineViewParams);
        
        // メニューボタンの設定
        ImageButton menuButton = (ImageButton)view.findViewById(R.id.menu_button);
        menuButton.setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
        menuButton.setLayoutParams(new FrameLayout.LayoutParams(
        		(int)(menuButton.getLayoutParams().width*factor),
        		FrameLayout.LayoutParams.MATCH_PARENT
        		));
        menuButton.setPadding(
        		(int)(menuButton.getPaddingLeft()*factor), 
        		0, 
        		(int)(menuButton.getPaddingRight()*factor), 
        		0);
        // onTouch returns false, so this click listener still fires after the press tint.
        menuButton.setOnTouchListener(this);
        menuButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// メニューを開く
				if(locked==true) return; setLock();
				mainActivity.showMenu();				
			}
		});
        
        // 戻るボタンの設定
        Button backButton = (Button)view.findViewById(R.id.back_button);
        Bitmap arrowBitmap = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
        Matrix matrix = new Matrix();
        // Turning the right-arrow image by 180 degrees gives a left-pointing back arrow.
        matrix.postRotate(180);
        Bitmap bmpRotate = Bitmap.createBitmap(arrowBitmap, 0, 0, arrowBitmap.getWidth(), arrowBitmap.getHeight(), matrix, true);
        Canvas canvas = new Canvas(bmpRotate);
        // SRC_IN paints the tint only where the arrow has pixels, keeping its shape and
        // transparency.
        canvas.drawColor(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
        Drawable d = new BitmapDrawable(mainActivity.getResources(), bmpRotate);
        // Bounds are the bitmap size times factor/3; a 60 px arrow at factor 3 is drawn 60 px
        // square.
        d.setBounds(0, 0, (int)(bmpRotate.getWidth()*factor/3f), (int)(bmpRotate.getHeight()*factor/3f));
        // setCompoundDrawables uses the bounds set above, unlike the intrinsic-size variant.
        backButton.setCompoundDrawables(d, null, null, null);
        backButton.setLayoutParams(new FrameLayout.LayoutParams(
        		(int)(backButton.getLayoutParams().width*factor),
        		FrameLayout.LayoutParams.MATCH_PARENT
        		));
        backButton.setPadding(
        		(int)(backButton.getPaddingLeft()*factor), 
        		0, 
        		(int)(backButton.getPaddingRight()*factor), 
        		0);
        
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize()*factor);
        backButton.setOnClickListener(new View.OnClickListener() {
        	
        	public void onClick(View view) {
        		if(locked==true) return; setLock();
        		// Closes this page by passing the captured fragment back to the activity.
        		mainActivity.removeModal(that);
        	}
        });
        
        /*
         *  データの読み込みと表示
         */
        fileNames = mainActivity.fileNames;

        try {
            
        	// 今見ているページコードを取得
        	viewCode = mainActivity.viewCode;
        	
            // When opened with "pushed" true only the back button shows; otherwise only the menu
            // button shows.
            if(getArguments()!=null && getArguments().getBoolean("pushed", false)){
            	menuButton.setVisibility(View.INVISIBLE);
            }else{
            	backButton.setVisibility(View.INVISIBLE);
            }
            
            // パースして格納
            PlistParser plistParser_article = new PlistParser();
            // If a file cannot be opened, the catch below skips the rest of this block, leaving
            // article and present null.
            article = (HashMap<String, String>)plistParser_article.parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:"+viewCode)));
            
            // パースして格納
            PlistParser plistParser_menu = new PlistParser();
            ArrayList<HashMap<String,String>> menu = (ArrayList<HashMap<String, String>>)plistParser_menu.parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu")));
            // Sets the title from the menu entry whose code matches; with no match the layout's
            // text stays, and with several the last wins.
            for(int n=0;n<menu.size();n++){
	            if(menu.get(n).get("code").equals(viewCode)){		    
	            	titleLabel.setText(menu.get(n).get("name"));
	            }
            }
            
            // GONE also removes the label's space, so the text moves up when no subject is given.
            if(article.get("subject")==null || article.get("subject").equals("")){
            	subjectLabel.setVisibility(View.GONE);
            }else{
            	subjectLabel.setText(article.get("subject"));
            }
            textView.setText(article.get("text"));
            caution2TextView.setText(article.get("caution2"));
            
            // Runs after setText, since Linkify turns the current text into clickable spans.
            Linkify.addLinks(textView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
            
            // Image Button
            {
	        	// Only the first image of the page is used.
	        	final String code = "image:"+viewCode+"/1";
	        	
	            final ImageButton imageButton = (ImageButton)view.findViewById(R.id.image_button);
	
	            if(fileNames.get(code)!=null){
	            	Bitmap bitmap = mainActivity.decodeFile(code);
	            	int w = imageButton.getLayoutParams().width;
	                int h = imageButton.getLayoutParams().height;
	                // An image wider than 4:3 keeps the layout width and shrinks height; a 280x210
	                // slot with an 800x400 image gives h = 400*280/800 = 140, while a 600x600
	                // image gives w = 600*210/600 = 210.
	                if(bitmap.getHeight()<(bitmap.getWidth()*0.75f)){
	                	h = (bitmap.getHeight()*w)/bitmap.getWidth();
	                }else{
	                	w = (bitmap.getWidth()*h)/bitmap.getHeight();
	                }
	                imageButton.setImageBitmap(bitmap);
	                FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams((int)(w*factor), (int)(h*factor));
	                imageParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
	                imageParams.setMargins(
	                		(int)(((ViewGroup.MarginLayoutParams)imageButton.getLayoutParams()).leftMargin*factor),
	                		(int)(((ViewGroup.MarginLayoutParams)imageButton.getLayoutParams()).topMargin*factor),
	                		(int)(((ViewGroup.MarginLayoutParams)imageButton.getLayoutParams()).rightMargin*factor),
	                		(int)(((ViewGroup.MarginLayoutParams)imageButton.getLayoutParams()).bottomMargin*factor)
	                		);
	                imageButton.setLayoutParams(imageParams);
	                
	                imageButton.setOnClickListener(new View.OnClickListener() {
	        			
	        			@Override
	        			public void onClick(View v) {
	        				if(locked==true) return;
	        				// Also blocked while the activity holds its own lock.
	        				if(mainActivity.locked==true) return;
	        				setLock();
	        				
	        				Bundle bundle = new Bundle();
	        				Fragment fragment = new ImageFragment();
	        	            // The image page gets the same key and opens in pushed mode, so it
	        	            // shows a back button.
	        	            bundle.putSerializable("code", code);
	        	            bundle.putBoolean("pushed", true);
	        	    		fragment.setArguments(bundle);
	        	    		mainActivity.addModal(fragment);
	        			}
	        		});
	            }else{
	            	imageButton.setVisibility(View.GONE);
	            }
            }
            
            // Starts empty so a missing present.plist means nothing has been redeemed yet.
            present = new HashMap<String, String>();
            if(mainActivity.getFileStreamPath("present.plist").exists()){
            	PlistParser plistParserPresent = new PlistParser();
    	        present = (HashMap<String,String>)plistParserPresent.parse(mainActivity.openFileInput("present.plist"));
            }

        } catch (FileNotFoundException e) {
        }
        
        // Outside the try, so the menu icon is set even when the data files fail to load.
        menuButton.setImageBitmap(mainActivity.decodeFile("icon:menu@2x"));
        // Only a root page, not a pushed one, reports the change to the activity.
        if(getArguments()==null || getArguments().getBoolean("pushed", false)==false){
        	mainActivity.onFragmentChanged();
        }
        
        // プレゼント
        setPresent();
        
		return view;
	}
    
    /**
     * Each of the nine characters is a SecureRandom digit 0 to 9, kept as text so leading zeros
     * remain.
     */
    private String randomNumber(int length){
    	SecureRandom secureRandom = new SecureRandom();
    	StringBuilder builder = new StringBuilder(9);
    	for(int i=0;i<9;i++){
    		builder.append((char)('0' + secureRandom.nextInt(10)));
    	}
    	return builder.toString();
    }
    
    /**
     * Cancel only closes the dialog; the positive button goes on to showCoupon, with title and
     * body taken from the article.
     */
    private void openCoupon(){
    	new AlertDialog.Builder(mainActivity)
		.setTitle(article.get("cautionTitle"))
		.setMessage(article.get("caution"))
		.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		})
        .setPositiveButton("引換", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				showCoupon();
			}
		})
       .show();
    }
    
    // plist に書き込む文字列の XML 特殊文字をエスケープ
    private String escapeXml(String text){
    	// "&" is replaced first so the "&lt;" and "&gt;" added after it are not turned into
    	// "&amp;lt;".
    	if(text==null) return null;
    	return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
    
    private void showCoupon(){
    	
    	// Runs only once per item; a page whose item already has an ID skips all of this.
    	if(present.get(viewCode+":"+article.get("itemID"))==null){
    	
	    	String randomNumber = randomNumber(9);
	    	
	    	// show() does not block, so the entry is stored below before the user closes the
	    	// dialog, and setPresent then finds it.
	    	new AlertDialog.Builder(mainActivity)
	    	.setTitle(article.get("completeTitle"))
	    	.setMessage(article.get("complete")+"\n\n"+"有効期限："+article.get("expire")+"\n\n"+"引換ID："+randomNumber)
	    	.setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
	    		@Override
	    		public void onClick(DialogInterface dialog, int which) {
	    			
	    			setPresent();
	    			
	    		}
	    	})
	    	.show();
	    	
	    	present.put(viewCode+":"+article.get("itemID"), randomNumber);
	    	
	    	try {
	    
	    		// Opening in private mode replaces the whole file, so every entry in the map is
	    		// written again each time.
	    		FileOutputStream fileOutputStream = mainActivity.openFileOutput("present.plist",Context.MODE_PRIVATE);
	            
	    		StringBuffer plistString = new StringBuffer();
	    		for(String key : present.keySet()){
	    			plistString.append("<key>"+escapeXml(key)+"</key>\n");
	    			plistString.append("<string>"+escapeXml(present.get(key))+"</string>\n");
	    		}
	    		
	    		// Wraps the key/string pairs in the plist header and root dict that PlistParser
	    		// reads back.
	    		plistString = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n<plist version=\"1.0\">\n<dict>\n" + plistString.toString() + "</dict>\n</plist>");    			
	    		Log.e("hoge", plistString.toString());
	    		// getBytes uses the platform default charset, which on Android is UTF-8 as the
	    		// header declares.
	    		fileOutputStream.write(plistString.toString().getBytes());
	    		
	    		fileOutputStream.close();
	    		
	    	} catch (IOException e) {
	    	}
    	}
    }
    
    private void setPresent(){
    	// Without loaded data the button stays disabled and no ID is shown.
    	if(article==null || present==null){ presentButton.setEnabled(false); return; }
    	// プレゼント
        if(present.get(viewCode+":"+article.get("itemID"))==null){
        	
        	presentButton.setEnabled(true);
           	// A zero-length animation filled after sets the opacity at once and keeps it: full
           	// here, 0.3 below for a redeemed item.
           	AlphaAnimation alphaAnimation = new AlphaAnimation(1,1);
           	alphaAnimation.setDuration(0);
           	alphaAnimation.setFillAfter(true);
           	presentButton.startAnimation(alphaAnimation);
           	
        }else{

        	presentButton.setEnabled(false);
        	AlphaAnimation alphaAnimation = new AlphaAnimation(0.3f,0.3f);
           	alphaAnimation.setDuration(0);
           	alphaAnimation.setFillAfter(true);
           	presentButton.startAnimation(alphaAnimation);
           	
           	// Shows the stored ID and the second caution, which the layout otherwise leaves
           	// hidden.
           	idLabel.setText("引換ID："+present.get(viewCode+":"+article.get("itemID")));
           	idLabel.setVisibility(View.VISIBLE);
           	caution2TextView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * The Handler posts to the calling thread's looper, here the main thread, so locked is cleared
     * there after 500 ms.
     */
    private void setLock(){
    	locked = true;
    	new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				locked = false;
			}
		}, 500);
    }
    
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim)
	{
	    // Slides in from the right when opening, out to the right when closing; other transitions
	    // use the default.
	    if(transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN && enter){
	    	return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
	    }else if(transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE && !enter){
	        return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
	    }else{
	    	return super.onCreateAnimation(transit, enter, nextAnim);
	    }
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // The cast fails unless the host activity is a MainActivity.
        mainActivity = ((MainActivity)activity);
    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Darkens the button while held and restores the activity's tint on release or cancel.
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			((ImageView)v).setColorFilter(Color.argb(100,0,0,0));
		}else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
			((ImageView)v).setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
		}
		// False leaves the event unconsumed, so the normal click still happens.
		return false;
	}
}
