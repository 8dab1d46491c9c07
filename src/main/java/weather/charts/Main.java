/*
 * Shows weather charts and radar images in a WebView, with a thumbnail gallery choosing which
 * chart is shown. A gallery tap stores its position in lastSection, resets selectedHour for the
 * model maps and calls reloadWebViewBody. That method builds the address from lastSection,
 * selectedHour and selectedCity, sets stepHour and the hour spinner's adapter, and loads the page
 * after a connectivity check. The hour spinner, city spinner and back and forward buttons change
 * selectedHour or selectedCity and reload. These controls stay hidden until a long press on the
 * WebView runs enableNavButtons, and the next gallery tap hides them again.
 */
package weather.charts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

public class Main extends Activity {

	  /**
	   * Id passed to showDialog when no network is available; onCreateDialog maps it to the error
	   * alert.
	   */
	  private static final int NETWORK_CONNECTION_ERROR = 1;

	private WebView webviewBody;
	
	private Gallery galleryCharts;

	
	private WebSettings sets;
	
	private Button backButton;
	private Button forwardButton;
	private Spinner spinnerHours;
	private Spinner spinnerCity;

	private ArrayAdapter<CharSequence> adapterHour;
	private ArrayAdapter<CharSequence> adapterHour_12;
	private ArrayAdapter<CharSequence> adapterHour_24;
	private ArrayAdapter<CharSequence> adapterHour_1;


	
	private View progressContainer;
	/**
	 * Hours moved by one back or forward press; reloadWebViewBody sets it per section to 6, 12, 24
	 * or 1, and it stays 0 until a section that sets it has been loaded.
	 */
	private int stepHour;
	/**
	 * Only enableNavButtons checks these bounds, to decide button visibility; the spinners assign
	 * selectedHour without checking them.
	 */
	private final int MIN_HOUR=6;
	private final int MAX_HOUR=327;

	/**
	 * Section numbers equal gallery positions, so they must follow the order of mImageIds in
	 * ImageAdapter: tapping the fourth thumbnail gives position 3, which is GFS_TEMPERATURE_MAP.
	 */
	private final int SAT_MAP = 0; 
	private final int SPAGHI_MAP = 1;
	private final int GFS_RAIN_MAP = 2;
	private final int GFS_TEMPERATURE_MAP = 3;
	private final int NGP_TEMPERATURE_MAP = 4;
	private final int ECMWF_TEMPERATURE_MAP = 5;
	private final int ENS_TEMPERATURE_MAP = 6;
	private final int UKMO_TEMPERATURE_MAP = 7;
	private final int GEM_TEMPERATURE_MAP = 8;
	private final int RADIOSONDE = 9;
	private final int RADARITALYN = 10;
	private final int RADARITALYC = 11;
	private final int RADARFRANCE = 12;
	private final int RADARGERMANY = 13;
	private final int RADARUK = 14;
	private final String WETTER_URL="http://www.wetterzentrale.de/pics/";
	private final String SAT_URL = "D2u.html";
	private final String GFS_TEMPERATURE_URL="Rtavn"    ;
	private final String SPAGHI_MAP_URL=WETTER_URL;
	private final String GFS_RAIN_URL="Rtavn";   
	private final String NGP_TEMPERATURE_URL="Rngp";
	private final String ECMWF_TEMPERATURE_URL="Recm";
	private final String ENS_TEMPERATURE_URL="Rt850m";
	private final String UKMO_TEMPERATURE_URL="Rukm";
	private final String GEM_TEMPERATURE_URL="Rgem";

	/**
	 * Used only in the spaghetti map address; the city spinner replaces it with an entry of
	 * arCity.
	 */
	private String selectedCity = "Rom";
	/**
	 * Forecast hour put into the model map addresses; the gallery, spinner and buttons all write
	 * it before reloading.
	 */
	private int selectedHour = 6;
	private int lastSection = 0;

	/**
	 * Parsed by the hour spinner listener at the selected position; the first entry of each array
	 * in use equals the hour a gallery tap sets for that section, so the spinner's first entry and
	 * the loaded map agree.
	 */
	private String[] arHour_24 ={"24","48","72","96","144"};
	private String[] arHour_12 ={"12","24","36","48","60","72","84","96","120","144",};

	private String[] arHour_6 = {"06","12","18","24","30","36","42","48","54","60","72"};

	private String[] arHour_1 = {"1","2","3","4","5","6","7","8","9"};

	private String[] arHour = {"06","24","48","72","96","120","144","168","192"};

	/**
	 * Indexed by the city spinner position, so it must keep the order of the cityArray resource.
	 */
	private String[] arCity = {"Barcelona","Budapest","Dublin","Frankfurt_Main",
	          "Helsinki",            "Instanbul","Kiew","London","Madrid",
	            "Oslo","Paris","Rom","Wien"};

	 @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.main);
        galleryCharts=findViewById(R.id.gallery);
        webviewBody = findViewById(R.id.webViewBody);
        
        // The adapter reads the gallery item background from the theme once, in its constructor.
        galleryCharts.setAdapter(new ImageAdapter(this));

        progressContainer = findViewById(R.id.progress_container);
  
        lastSection=0;
        
        sets = webviewBody.getSettings();
        // Disabling the cache makes every reload fetch the current chart instead of a stored copy.
        sets.setCacheMode(WebSettings.LOAD_NO_CACHE);
        sets.setLoadsImagesAutomatically(true);
        sets.setJavaScriptEnabled(true);
        sets.setPluginsEnabled(true);
        sets.setBuiltInZoomControls(true);
        
        // On older releases a 1 percent initial scale opens a large chart at the smallest zoom the
        // WebView allows.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB){
        	webviewBody.setInitialScale(1);
        	sets.setSupportZoom(true);
        }
        
        
        
        // The long press is the only path that shows the hour spinner, city spinner and step
        // buttons.
        webviewBody.setOnLongClickListener(new View.OnLongClickListener() {
        	
            @Override
            public boolean onLongClick(View v) {
                Log.i("  ONLONG CLICK   ", "Enable Nav Button");
                enableNavButtons();    
                return false;     //you still need to let the webView react to it too
            }
        });  

        webviewBody.setWebViewClient(new WebViewClient() {
    		// Returning true after loading the address keeps followed links inside this WebView
    		// instead of handing them to another app.
    		@Override
    		public boolean shouldOverrideUrlLoading(WebView view, String url) {
    			webviewBody.loadUrl(url);
    			return true;
    		}
    		// Hides the progress view that reloadWebViewBody shows before each load.
    		public void onPageFinished(WebView  view, String url) {
    				progressContainer.setVisibility(View.GONE);
    				webviewBody.getParent().recomputeViewAttributes(webviewBody);	
    		}
    		public void onPageStarted  (WebView  view, String url, Bitmap favicon){
    		}
    		
    		// Errors only show the description as a toast; the progress view stays as it is.
    		public void onReceivedError  (WebView view, int errorCode, String description, String failingUrl){
				Toast.makeText(Main.this, description, Toast.LENGTH_SHORT).show();
    		}
    	});
        galleryCharts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
			    lastSection=position;	
			    
			    // Sections without a case keep the previous selectedHour.
			    switch (lastSection){
			    case GFS_TEMPERATURE_MAP: selectedHour=6;  
			    	break;
			    case NGP_TEMPERATURE_MAP: selectedHour=12;
			    	break;
			    case ECMWF_TEMPERATURE_MAP:selectedHour=24;
			    	break;
			    case ENS_TEMPERATURE_MAP:selectedHour=1;
			    	break;
			    case UKMO_TEMPERATURE_MAP:selectedHour=6;
			    	break;
			    case GEM_TEMPERATURE_MAP:selectedHour=12;
			    	break;
			    }
        	 			// The reload hides both spinners and disableNavButtons then hides the
        	 			// buttons and hour spinner, so a new section always starts with its
        	 			// controls hidden.
        	 			reloadWebViewBody();
        	 			disableNavButtons();
			}
		});
        
        backButton=findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// For example in the NGP map with stepHour 12, going back from 36 gives 24, and
				// enableNavButtons shows back again since 12 is at least MIN_HOUR.
				selectedHour=selectedHour-stepHour;
				// Checks the buttons against the new hour; the reload then hides the spinner again.
				enableNavButtons();
				reloadWebViewBody();
			}
		});

        forwardButton=findViewById(R.id.forward_button);
        forwardButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectedHour = selectedHour+stepHour;
				enableNavButtons();
				reloadWebViewBody();
			}
		});

        
        spinnerHours = findViewById(R.id.spinnerHour);
        // Each adapter is built once and kept in a field, so setHourAdapter can compare by
        // identity and skip resetting the spinner.
        adapterHour = ArrayAdapter.createFromResource(this,
               R.array.hoursArray, android.R.layout.simple_spinner_item);
        adapterHour.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        adapterHour_12 = ArrayAdapter.createFromResource(this,
        R.array.hoursArray_12, android.R.layout.simple_spinner_item);
        adapterHour_12.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        adapterHour_24 = ArrayAdapter.createFromResource(this,
        R.array.hoursArray_24, android.R.layout.simple_spinner_item);
        adapterHour_24.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        adapterHour_1 = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, arHour_1);
        adapterHour_1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerHours.setAdapter(adapterHour);
        spinnerHours.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

			    // The position indexes a Java array chosen by section, so each array must list the
			    // same hours, in the same order, as the resource array shown by the adapter that
			    // reloadWebViewBody sets for that section. Sections 3 and 7 use adapterHour and read
			    // arHour, and section 6 uses adapterHour_1 and reads arHour_1.
			    switch (lastSection){
		        // For example position 2 in the NGP map reads arHour_12[2], "36", and selectedHour
		        // becomes 36.
		        case GFS_TEMPERATURE_MAP: selectedHour=Integer.parseInt(arHour[position]);
		        	break;
		        case NGP_TEMPERATURE_MAP: selectedHour=Integer.parseInt(arHour_12[position]);
		        	break;
		        case ECMWF_TEMPERATURE_MAP: selectedHour=Integer.parseInt(arHour_24[position]);
		        	break;
		        case ENS_TEMPERATURE_MAP: selectedHour=Integer.parseInt(arHour_1[position]);
		        	break;
		        case UKMO_TEMPERATURE_MAP: selectedHour=Integer.parseInt(arHour[position]);
		        	break;
		        case GEM_TEMPERATURE_MAP: selectedHour=Integer.parseInt(arHour_12[position]);
		        	break;
			    }
				
				reloadWebViewBody();

				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
        
        spinnerCity = findViewById(R.id.spinnerCity);
        ArrayAdapter<CharSequence> adapterCity = ArrayAdapter.createFromResource(this,
               R.array.cityArray, android.R.layout.simple_spinner_item);
        adapterCity.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCity.setAdapter(adapterCity);
        spinnerCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// The city only reaches the address when lastSection is SPAGHI_MAP; other sections
				// still reload unchanged.
				selectedCity = arCity[position];
				reloadWebViewBody();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
        
        // First load shows section 0, the satellite page, since lastSection starts at 0.
        reloadWebViewBody();
    }

	/**
	 * Counts a connection that is still being set up as online; no active network gives null and
	 * returns false.
	 */
	public boolean isOnline() {
		ConnectivityManager cm =
		        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
		    return true;
		}
		return false;
	}

	/**
	 * Pads one-digit numbers to two characters: 6 becomes "06", while 12 and 120 stay as they are.
	 */
	public String  format(int number){
		String val = String.valueOf(number);
		
		if (val.length()<2){
			val="0"+val;
		}
		return val;
		
	}
	

	
	/**
	 * Leaves the city spinner alone; reloadWebViewBody already hides it.
	 */
	private void disableNavButtons(){
		backButton.setVisibility(View.INVISIBLE);
		forwardButton.setVisibility(View.INVISIBLE);
		spinnerHours.setVisibility(View.GONE);
	}
	
	// Sets the adapter only when it changes: a new adapter makes the spinner report its first entry
	// when next shown, which would overwrite the chosen hour.
	private void setHourAdapter(ArrayAdapter<CharSequence> adapter){
		if (spinnerHours.getAdapter()!=adapter)
			spinnerHours.setAdapter(adapter);
	}
	
	private void enableNavButtons(){

		// These seven sections have a forecast hour, so they show the hour spinner in place of the
		// city spinner.
		if ( lastSection==GFS_TEMPERATURE_MAP || lastSection==GFS_RAIN_MAP || lastSection==NGP_TEMPERATURE_MAP
			|| lastSection==ECMWF_TEMPERATURE_MAP || lastSection==ENS_TEMPERATURE_MAP
			|| lastSection==UKMO_TEMPERATURE_MAP || lastSection==GEM_TEMPERATURE_MAP){
			Log.i(" NAV BUTTONS ", " Spinner Visible True ");

			spinnerHours.setVisibility(View.VISIBLE);
			spinnerCity.setVisibility(View.GONE);
			
			// Each button is shown only while a step in its direction stays inside MIN_HOUR to
			// MAX_HOUR.
			backButton.setVisibility(selectedHour-stepHour>=MIN_HOUR ? View.VISIBLE : View.INVISIBLE);
			forwardButton.setVisibility(selectedHour+stepHour<=MAX_HOUR ? View.VISIBLE : View.INVISIBLE);

			
		}
		else if (lastSection==SPAGHI_MAP){
			spinnerCity.setVisibility(View.VISIBLE);
			spinnerHours.setVisibility(View.GONE);			

		}
		else if(lastSection==SAT_MAP){
			spinnerCity.setVisibility(View.GONE);
			spinnerHours.setVisibility(View.GONE);		
		}

	}
	
	
	/**
	 * Chooses the address from lastSection, sets stepHour and the hour adapter for the hour-based
	 * sections, and loads it only when isOnline reports a connection.
	 */
	public void reloadWebViewBody(){

		 String url=null;
		 
		 // Shown here and hidden either by onPageFinished or by the offline branch below.
		 progressContainer.setVisibility(View.VISIBLE);
		 
		 spinnerCity.setVisibility(View.GONE);
		 spinnerHours.setVisibility(View.GONE);
			
			switch (lastSection){
			case SAT_MAP: {
				url=WETTER_URL+SAT_URL; 
				break;
			}
			case SPAGHI_MAP: {
				// The city name is inserted between a fixed prefix and suffix, so it must match
				// the remote file naming, for example Rom for the default.
				url=WETTER_URL+"MT8_"+selectedCity+"_ens.png"; 
				break;
			}

			case GFS_RAIN_MAP: 
				stepHour=6;
				// The padded hour sits between the model code and a fixed suffix: hour 6 gives
				// Rtavn, then 06, then 4.png after the base prefix.
				url=WETTER_URL +GFS_RAIN_URL+format(selectedHour)+"4.png" ;
				break;

			case GFS_TEMPERATURE_MAP: {
				stepHour=6;
				setHourAdapter(adapterHour);
				url=WETTER_URL +GFS_TEMPERATURE_URL+format(selectedHour)+"2.png" ;
				break;				
			}
			case NGP_TEMPERATURE_MAP: {
				setHourAdapter(adapterHour_12);	
				stepHour=12;
				url=WETTER_URL +NGP_TEMPERATURE_URL + format(selectedHour)+"2.gif" ;
				break;				
			}
			case ECMWF_TEMPERATURE_MAP: {
				setHourAdapter(adapterHour_24);	
				stepHour=24;
				url=WETTER_URL +ECMWF_TEMPERATURE_URL + format(selectedHour)+"2.gif" ;
				break;
			}
			case ENS_TEMPERATURE_MAP: {
				setHourAdapter(adapterHour_1);
				stepHour=1;
				// This address uses the hour unpadded, so hour 3 adds just 3 before the .gif
				// suffix.
				url=WETTER_URL +ENS_TEMPERATURE_URL  + selectedHour +".gif" ;
				break;				
				
				
			}
			case UKMO_TEMPERATURE_MAP: {
				setHourAdapter(adapterHour);
				stepHour=6;
				url=WETTER_URL +UKMO_TEMPERATURE_URL +format(selectedHour)+"2.gif" ;
				break;				
			}			
			case GEM_TEMPERATURE_MAP: {
				setHourAdapter(adapterHour_12);	
				stepHour=12;
				url=WETTER_URL +GEM_TEMPERATURE_URL+format(selectedHour)+"2.gif" ;
				break;			
			}
			// These remaining sections load fixed pages that depend on neither the hour nor the
			// city.
			case RADIOSONDE:{
				url="http://weather.uwyo.edu/upperair/europe.html";
				break;
			}
			case RADARITALYN:{
				url="http://www.arpa.veneto.it/upload_teolo/radar_teolo/PPI_250_Z_0_01.JPG";
				break;
			}
			case RADARITALYC:{
				url="http://meteorema.aquila.infn.it/radarweb/home/realtime/WEB/spotref240CZ.gif";
				break;
			}
			
			case RADARFRANCE:{
				url="http://www.weatheronline.co.uk/weather/maps/radar?LANG=en&STRUCTUR=maps&CONT=euro&CREG=frfr";
				break;
			}
			case RADARGERMANY:{
				url="http://www.weatheronline.co.uk/weather/maps/radar?LANG=en&STRUCTUR=maps&CONT=euro&CREG=dwddg";
				break;
			}

			case RADARUK:{
				url="http://www.metoffice.gov.uk/weather/uk/radar/";
				break;
			}
			}
			
		 // When offline the address is not loaded and the alert is shown instead.
		 if (!isOnline()){
      	  showDialog(NETWORK_CONNECTION_ERROR); 
      	  progressContainer.setVisibility(View.GONE);
			} else {

			Log.i("URL >>",url);
			webviewBody.loadUrl(url);
			

			
		}	
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {

		case NETWORK_CONNECTION_ERROR:
			dialog = createNetworkConnectionError();
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	private Dialog createNetworkConnectionError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.network_error).setCancelable(true).setTitle("Error");
		return builder.create();
	}

  /**
   * Supplies one thumbnail per section; its position order defines which section each gallery tap
   * selects.
   */
  public class ImageAdapter extends BaseAdapter {
      int mGalleryItemBackground;
      private Context mContext;

      private Integer[] mImageIds = {
              R.drawable.img1,
              R.drawable.img3,
              R.drawable.img4,
              R.drawable.imggfs,
              R.drawable.imgngp,
              R.drawable.imgecmwf,
              R.drawable.imgens,
              R.drawable.imgukmo,
              R.drawable.imggem,
              R.drawable.radiosonde,
              R.drawable.radaritalyn,
              R.drawable.radaritalyc,
              R.drawable.radarfrance,
              R.drawable.radargermany,
              R.drawable.radaruk
          };
      
      public ImageAdapter(Context c) {
          mContext = c;
          // Reads the theme's gallery item background, falling back to 0 when it is not set, and
          // recycles the TypedArray so it can be reused.
          TypedArray a = obtainStyledAttributes(R.styleable.Gallery1);
          mGalleryItemBackground = a.getResourceId(
                  R.styleable.Gallery1_android_galleryItemBackground, 0);
          a.recycle();
      }

      public int getCount() {
          return mImageIds.length;
      }

      /**
       * Returns the position itself; the click listener reads the position argument and does not
       * use the item.
       */
      public Object getItem(int position) {
          return position;
      }

      public long getItemId(int position) {
          return position;
      }

      public View getView(int position, View convertView, ViewGroup parent) {
          // Builds a new ImageView on every call rather than reusing convertView.
          ImageView imageView = new ImageView(mContext);
          		  imageView.setImageResource(mImageIds[position]);
          		  imageView.setScaleType(ImageView.ScaleType.FIT_XY);

          		  // Sizes are in pixels, with the larger size used from HONEYCOMB_MR2 on.
          		  if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2){  
          			  imageView.setLayoutParams(new Gallery.LayoutParams(136, 88));
          		  }else{
          		  imageView.setLayoutParams(new Gallery.LayoutParams(293, 200));  		
          	  }
          imageView.setBackgroundResource(mGalleryItemBackground);
          
          return imageView;
      }
  }    
}
