/*
 * Shows an action on a map and hands navigation to an external app. onStart binds to CommService,
 * and the handler re-checks every second until onMapReady has supplied the map. Two seconds later
 * start() places the target and service markers, and two seconds after that draw() fetches driving
 * routes from the Directions web service on a worker thread. It parses the XML steps and encoded
 * polylines and posts the lines to the main thread. A receiver registered while resumed closes the
 * screen on cancel, switch or shutdown broadcasts, and finish() reports the outcome as result
 * extras.
 */
package cz.sytanor.android.asap;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import cz.sytanor.android.asap.db.ActionData;
import cz.sytanor.android.asap.db.CarStatus;
import cz.sytanor.android.asap.service.CommService;
import cz.sytanor.android.asap.service.LocalBinder;
import cz.sytanor.android.asap.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MapShowActivity extends FragmentActivity implements OnMapReadyCallback {

	/**
	 * Kept so onServiceDisconnected can rebind with the same intent that onStart used.
	 */
	private Intent commIntent;
	/**
	 * Set in onServiceConnected; start() and the click handler use it without a null check, so the
	 * message chain only reaches start() after the connection has set it.
	 */
	CommService commService;

	/**
	 * Appended to every Directions request built in getDocument.
	 */
	private final String API_KEY = Utils.getGoogleAPIKey();

	/**
	 * startPoint is the action's target, endPoint the service location (left null when that is
	 * 0,0), actualPoint the device position when start() ran; draw() reads all three.
	 */
	private LatLng startPoint, endPoint, actualPoint;

	/**
	 * Car whose status decides whether the button and the route lead to the target or to the
	 * service point.
	 */
	private long selectedCarExtId;
	/**
	 * Identifies the action in CommService; comes from the intent, restored state or a
	 * switch_operation broadcast, and finish() returns it unconditionally.
	 */
	private long actionExtId;
        
        Button navigate;

        private GoogleMap myMap;

        /**
         * Values for defaultNavigation; they choose the URL scheme the navigate button opens.
         */
        final int GOOGLE = 0, SYGIC = 1, WAZE = 2;
        /**
         * Time of the last accepted click, from SystemClock.elapsedRealtime, which does not jump
         * when the wall clock changes.
         */
        private long mLastClickTime = 0;

        /**
         * canceled, endApp and switched are set by the receiver and only read by finish() to fill
         * the result intent.
         */
        private boolean canceled = false;
        /**
         * Launch type from the intent or saved state; finish() passes it back only when above
         * zero.
         */
        private int type =	0;
        /**
         * Operation type of the action, read from CommService on connection and kept across
         * recreation.
         */
        private int typeOp = 0;

        private boolean endApp = false;
        
        /**
         * True when the car is past the target stage; draw() then routes from the device to the
         * service point only. Set in start() before the draw message is posted, so it is not null
         * when draw() unboxes it.
         */
        private Boolean wayBack;
        
        private boolean switched = false;
        
        /**
         * Action type from a switch_operation broadcast, -1 until one arrives.
         */
        private int actionType = -1;

        /**
         * Stays GOOGLE unless onCreate finds a preferred maps app whose package matches the SYGIC
         * or WAZE case.
         */
        int defaultNavigation = GOOGLE;

    /**
     * Only type, typeOp and actionExtId are saved; the markers, routes and buttons are rebuilt
     * through the service connection and message chain.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("type", type);
        savedInstanceState.putInt("typeOp", typeOp);
        savedInstanceState.putLong("actionExtId", actionExtId);

    }
    
    /**
     * Points the ongoing notification back at this screen when the user returns; if the service is
     * not bound yet the resulting exception is ignored.
     */
    @Override
	protected void onRestart() {	
    	super.onRestart();
        try {
		
			commService.updateNotification(MapShowActivity.class, getString(R.string.app_name) + " " + getString(R.string.app_in_action));
        }
        catch (Exception e) {
        	
        } 		
	}
    
    /**
     * Runs after onCreate, so saved values replace those read from the intent; a missing
     * actionExtId becomes -1 here but 0 in onCreate.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        type = savedInstanceState.getInt("type", 0);
        typeOp = savedInstanceState.getInt("typeOp", 0);
        actionExtId = savedInstanceState.getLong("actionExtId", -1);
        

    }
    
    /**
     * True once onMapReady has delivered the map; the handler polls this before calling start().
     */
    private boolean checkMap() {
    	return (myMap != null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location);
        MapsInitializer.initialize(this);
        // Collects the activities set as default for the maps app category; when several match,
        // the last one in the list decides defaultNavigation.
        IntentFilter filtr = new IntentFilter();
        filtr.addCategory("android.intent.category.APP_MAPS");
        List<IntentFilter> filters = new ArrayList<IntentFilter>();
        filters.add(filtr);
        List<ComponentName> prefActivities = new ArrayList<ComponentName>();
        getPackageManager().getPreferredActivities(filters, prefActivities, null);
        for(ComponentName activity : prefActivities) {
        	if (activity.getPackageName().equals("com.sygic.aura")) {
        		defaultNavigation = SYGIC;
			} else if (activity.getPackageName().equals("com.waze")) {
                defaultNavigation = WAZE;
			}
        }       
        // The map arrives asynchronously in onMapReady; until then checkMap() is false and the
        // connected message keeps retrying.
        try {
			((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
        } 
        catch (Exception e) {
        	Log.e("MapShowActivity", "Exception: " + Log.getStackTraceString(e));
        } 

   
        // Without extras there is no action to show, so the screen closes at once.
        if (getIntent().getExtras() != null) {

			if (getIntent().hasExtra("type")) {
			    type = getIntent().getExtras().getInt("type", 0);
			}
			// A missing id defaults to 0 here, and onServiceConnected skips the typeOp lookup for
			// ids that are not above 0.
			actionExtId = getIntent().getExtras().getLong("actionExtId", 0);        	
        }
        else {
        	finish();
        }
    }
    
    
    /**
     * Stores the map and turns on the my-location layer and zoom buttons; the handler chain waits
     * for this before drawing.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
    	myMap = googleMap;
    	if (myMap != null) {
    		myMap.setMyLocationEnabled(true);
    	    myMap.getUiSettings().setZoomControlsEnabled(true);
    	}
    }
    
    /**
     * Created on the main thread with the activity, so every message, including the call to
     * start(), runs there. Each message carries one flag: connected polls for the map, mapChecked
     * starts the screen, draw fetches the routes.
     */
    private final Handler handler = new Handler()
    {
    	@Override
		public void handleMessage(Message msg) {
			
    		if (msg != null && msg.getData().getBoolean("connected", false) == true) {
        		
        		// When the map is not ready yet, the same message is re-posted after one second,
        		// repeating until onMapReady has run.
        		if (checkMap() == true) {
        			try {
        				myMap.setMyLocationEnabled(true);
        			}
        			 catch (Exception e) {
            	        	Log.e("MapShowActivity", "Exception: " + Log.getStackTraceString(e));
            	        }   
        			sendMapCheckMessage();
        		}
        		else {
        			sendConnMsgDelay();
        		}        		
			}
        
    		// Arrives two seconds after the map check, once the connection and the map are both in
    		// place.
    		if (msg != null && msg.getData().getBoolean("mapChecked", false) == true) {
    			start();
    		}
    		if (msg != null && msg.getData().getBoolean("draw", false) == true) {
    			// the routes are fetched over the network, which Android refuses on the main thread
    			new Thread() {
    				public void run() {
    					draw(actualPoint, startPoint, endPoint, wayBack);
    				}
    			}.start();
    		}			
		}	
    };
    
    private void sendConnMsg() {
    	
    	Message msgObj = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putBoolean("connected", true);
		msgObj.setData(b);
    	handler.sendMessage(msgObj);	
    }

    private void sendConnMsgDelay() {
    	
    	Message msgObj = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putBoolean("connected", true);
		msgObj.setData(b);
    	handler.sendMessageDelayed(msgObj, 1000);	
    }
    
    private void sendDrawMessage() {
    	
    	Message msgObj = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putBoolean("draw", true);
		msgObj.setData(b);
    	handler.sendMessageDelayed(msgObj, 2000);	
    }
    
    private void sendMapCheckMessage() {
    	
    	Message msgObj = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putBoolean("mapChecked", true);
		msgObj.setData(b);
    	handler.sendMessageDelayed(msgObj, 2000);	
    }
       
       
    /**
     * Reads the action for actionExtId, wires the navigate button, colors it by car state, centers
     * the camera on the device at zoom 12, drops markers and schedules the route drawing. Needs
     * commService and myMap set, which the handler chain ensures.
     */
    private void start() {

    	ActionData ad = commService.getActionDataExtId(actionExtId);
        selectedCarExtId = ad.getSelectedCarExtId();
        
        navigate = (Button)findViewById(R.id.navigate);
        navigate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// ignore clicks within one second of the previous one
		        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
		            return;
		        }
		        // Updated only for accepted clicks, so rapid taps are measured from the last click
		        // that went through.
		        mLastClickTime = SystemClock.elapsedRealtime();
		        
		        // Re-read on each click so changes made to the action since start() are used.
		        ActionData ad = commService.getActionDataExtId(actionExtId);

                Location actualLocation = commService.getActualLocation();
		        String url = new String();
		        CarStatus cs = commService.getStatusByExtId(selectedCarExtId);

                try {

                    // These five states mean the car is still on its way to the target, so
                    // navigation goes to the target coordinates; any other state goes to the
                    // service point. Coordinates are stored as millionths of a degree, so 50087000
                    // / 1E6 gives 50.087.
                    if (cs.getState() == CarStatus.CONFIRMED || cs.getState() == CarStatus.ROUTE_TO_ACCIDENT || cs.getState() == CarStatus.SET_TO_ACTION || cs.getState() == CarStatus.START_ACTION || cs.getState() == CarStatus.WAIT_FOR_CONFIRMATION) {

                        Intent intent = null;
                        if (defaultNavigation == WAZE) {
                            url = "waze://?q=" + ad.getTargetLat() / 1E6 + "," + ad.getTargetLon() / 1E6;
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        } else if (defaultNavigation == SYGIC) {
                            // This scheme takes longitude before latitude, unlike the other two.
                            url = "com.sygic.aura://coordinate|" + ad.getTargetLon() / 1E6 + "|" + ad.getTargetLat() / 1E6 + "|drive";
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        } else {
                            // Only the web maps URL passes the device position as the start; the
                            // app schemes take the destination alone.
                            url = "http://maps.google.com/maps?saddr=" + actualLocation.getLatitude() + "," + actualLocation.getLongitude() + "&daddr=" + ad.getTargetLat() / 1E6 + "," + ad.getTargetLon() / 1E6;
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        }


                        startActivity(intent);
                    } else {

                        Intent intent = null;
                        if (defaultNavigation == WAZE) {
                            url = "waze://?q=" + ad.getServiceLat() / 1E6 + "," + ad.getServiceLon() / 1E6;
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        } else if (defaultNavigation == SYGIC) {
                            url = "com.sygic.aura://coordinate|" + ad.getServiceLon() / 1E6 + "|" + ad.getServiceLat() / 1E6 + "|drive";
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        } else {
                            url = "http://maps.google.com/maps?saddr=" + actualLocation.getLatitude() + "," + actualLocation.getLongitude() + "&daddr=" + ad.getServiceLat() / 1E6 + "," + ad.getServiceLon() / 1E6;
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        }

                        startActivity(intent);
                    }

                } catch (ActivityNotFoundException e) {
                    // No app handled the chosen scheme, so the same destination is opened as a web
                    // maps URL instead.
                    if (cs.getState() == CarStatus.CONFIRMED || cs.getState() == CarStatus.ROUTE_TO_ACCIDENT || cs.getState() == CarStatus.SET_TO_ACTION || cs.getState() == CarStatus.START_ACTION || cs.getState() == CarStatus.WAIT_FOR_CONFIRMATION) {
                        url = "http://maps.google.com/maps?saddr=" + actualLocation.getLatitude() + "," + actualLocation.getLongitude() + "&daddr=" + ad.getTargetLat() / 1E6 + "," + ad.getTargetLon() / 1E6;
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } else {
                        url = "http://maps.google.com/maps?saddr=" + actualLocation.getLatitude() + "," + actualLocation.getLongitude() + "&daddr=" + ad.getServiceLat() / 1E6 + "," + ad.getServiceLon() / 1E6;
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }
                }
			}
		});

        // The car status decides both the button color and which route draw() shows.
        CarStatus cs = commService.getStatusByExtId(selectedCarExtId);
        wayBack = false;
        
		// A null status counts as the way to the target: blue button and wayBack false.
		if (cs != null && (cs.getState() != CarStatus.CONFIRMED && cs.getState() != CarStatus.ROUTE_TO_ACCIDENT 
				&& cs.getState() != CarStatus.SET_TO_ACTION && cs.getState() != CarStatus.START_ACTION && cs.getState() != CarStatus.WAIT_FOR_CONFIRMATION)) {
			navigate.setBackground(getResources().getDrawable(R.drawable.button_zeleny));
			wayBack = true;
		}
		else {
			navigate.setBackground(getResources().getDrawable(R.drawable.buttony_modry));
		} 
		
		Location location = commService.getActualLocation();
		
				
		// Utils.fromE6Coord turns the stored coordinates into degrees for the map.
		startPoint = new LatLng(Utils.fromE6Coord(ad.getTargetLat()), Utils.fromE6Coord(ad.getTargetLon()));
		LatLng tmpEndPoint = new LatLng(Utils.fromE6Coord(ad.getServiceLat()), Utils.fromE6Coord(ad.getServiceLon()));

		// A 0,0 service point means none is set, so endPoint stays null and no service marker or
		// second route is drawn.
		if (!(tmpEndPoint.equals(new LatLng(0, 0)))) {
			endPoint = tmpEndPoint;
		}
				
		// Uses the location CommService holds at this moment; later movement does not redraw the
		// routes.
		actualPoint = new LatLng(location.getLatitude(), location.getLongitude());
		CameraUpdate camera = CameraUpdateFactory.newLatLngZoom(actualPoint, 12); 
		myMap.animateCamera(camera);
		
		if (startPoint != null) {
			myMap.addMarker(new MarkerOptions().position(startPoint).icon(BitmapDescriptorFactory.fromResource(R.drawable.start)));
		}
		if (endPoint != null) {
			myMap.addMarker(new MarkerOptions().position(endPoint).icon(BitmapDescriptorFactory.fromResource(R.drawable.end)));
		}
		// Routes are requested two seconds later through the handler.
		sendDrawMessage();
		
    }
    
    
	/**
	 * Bound with flags 0, so it connects only while CommService is already running.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

    public void onServiceConnected(ComponentName className, IBinder binder) {

    	commService = (CommService) ((LocalBinder) binder).getService();  
    	// Posted to the main thread, so it is handled after this callback returns, with
    	// commService already set.
    	sendConnMsg();
    	commService.setActivityClass(MapShowActivity.class);
    	commService.updateNotification(MapShowActivity.class, getString(R.string.app_name) + " " + getString(R.string.app_in_action));
		
		// Only ids above 0 are looked up, so a missing id leaves typeOp at its saved or default
		// value.
		if (actionExtId > 0 && commService != null && commService.getActionDataExtId(actionExtId) != null) {
			typeOp = commService.getActionDataExtId(actionExtId).getOperationType();
			 
		}
    }

    public void onServiceDisconnected(ComponentName className) {
    	
    	// Binding again with the same intent lets the activity reconnect when the service comes
    	// back.
    	getApplicationContext().bindService(commIntent, mConnection, 0);
    }
    
	};
    
    @Override
	protected void onStart() {		
				
		super.onStart();			
	
	    // Binds through the application context; onDestroy unbinds through the same context.
	    commIntent = new Intent(getApplicationContext(), CommService.class);
	    getApplicationContext().bindService(commIntent, mConnection, 0);	
	}
    
    @Override
    protected void onDestroy() {
    	// Drops pending connected, mapChecked and draw messages so none of them reaches start() or
    	// the map after the screen is gone.
    	handler.removeCallbacksAndMessages(null);
    	// unbindService is only called once a connection has been made.
    	if (commService != null) {
    		getApplicationContext().unbindService(mConnection);
    	}
    	super.onDestroy();
    }
    
    @Override
	protected void onResume() 
	{	
		super.onResume();
		// Listens only for this app's broadcasts with the cz.sytanor.android.asap action, and only
		// while in the foreground; onPause unregisters it.
		ContextCompat.registerReceiver(this, broadcastReceiver, new IntentFilter("cz.sytanor.android.asap"), ContextCompat.RECEIVER_NOT_EXPORTED);			
	}
	
	@Override
	protected void onPause() 
	{
		try {

			// Errors from this service call, such as when the service is not bound yet, are
			// ignored.
			commService.releaseWake();
		}
		catch (Exception e) {

		}

        unregisterReceiver(broadcastReceiver);
		super.onPause();
	}
	
	/**
	 * Each extra is checked on its own, so one broadcast can trigger several of the branches
	 * below.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{	

			// Sets endApp so finish() tells the caller to close the whole app.
			if (intent.getBooleanExtra("absoluteEnd", false) == true) {
				endApp = true;
				finish();
			}
			
			// Records the new action for the result even when the screen stays open.
			if (intent.hasExtra("switch_operation")) {
				actionExtId = intent.getLongExtra("actionExtId", -1);
				actionType = intent.getIntExtra("actionType", -1);
				switched = true;
				
				if (commService != null) {
					
					int actualState = commService.getActionVehicleState();
					// Closes the screen when the new action is one of the repair or no-draw types
					// and the car is already at or past the target stage.
					if ((actionType == ActionData.REPAIR
						|| actionType == ActionData.OPERATION_WITHOUT_DRAW
						|| actionType == ActionData.CRASH_OC_REPAIR
						|| actionType == ActionData.CRASH_WITH_PROPERTY_REPAIR
						|| actionType == ActionData.CRASH_WITH_VEHICLE_REPAIR)						
						&& (actualState == CarStatus.LOADED
						|| actualState == CarStatus.CONFIRMED_ON_TARGET
						|| actualState == CarStatus.PLACE_OF_TARGET
						|| actualState == CarStatus.ROUTE_TO_TARGET
						|| actualState == CarStatus.UNLOAD)) {
						
						finish();
					}
				}
				
			
			}

			// Marks the action as canceled by the server and saves it through the service before
			// closing; the lookup is by action id here but by car id in the two branches below.
			if (intent.hasExtra("carCanceledByServer"))
			{
     			ActionData ad = commService != null ? commService.getActionDataExtId(intent.getLongExtra("actionExtId", -1)) : null;
				if (ad != null) {
					ad.setActionState(ActionData.ACTION_STATE_CANCELED_BY_SERVER);
					commService.createActionDataFromObject(ad);
				}
				canceled = true;
				finish();
			}
			
			// A timeout cancellation is recorded with its own state.
			if (intent.hasExtra("canceledByTimeout"))
            {
                        ActionData ad = commService != null ? commService.getActionDataCarExtId(intent.getLongExtra("carExtId", -1)) : null;
                        if (ad != null) {
                            ad.setActionState(ActionData.ACTION_STATE_CANCELED_BY_TIMEOUT);
                            commService.createActionDataFromObject(ad);
                        }
                        canceled = true;
                        finish();
            }			

			// An action cancel broadcast records the same state as a server cancel.
			if (intent.hasExtra("actionCanceled"))
			{
				ActionData ad = commService != null ? commService.getActionDataCarExtId(intent.getLongExtra("carExtId", -1)) : null;
				if (ad != null) {
					ad.setActionState(ActionData.ACTION_STATE_CANCELED_BY_SERVER);
					commService.createActionDataFromObject(ad);
				}
				canceled = true;
				finish();
			}
		}
	};
	
    /**
     * Requests a route between two points from the Directions XML endpoint and parses the reply
     * into a DOM. Runs on the draw thread because it blocks on the network. Returns null when any
     * step throws, such as a failed connection or a reply that is not XML; the stream and the
     * connection are closed in every case.
     */
    public Document getDocument(LatLng start, LatLng end, String mode) {
    	
    	String url = "https://maps.googleapis.com/maps/api/directions/xml?"
                +"origin=" + start.latitude + "," + start.longitude
                +"&destination=" + end.latitude + "," + end.longitude
                + "&key=" + API_KEY
                + "&sensor=false&units=metric&mode="+mode;
    	
    	HttpURLConnection urlConnection=null;
    	InputStream is=null;
    	
    	Document document = null;
    	
    	try {

    	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    	    DocumentBuilder builder = factory.newDocumentBuilder();

    	    URL tmpUrl = new URL(url);

    	    urlConnection=(HttpURLConnection) tmpUrl.openConnection();
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			urlConnection.setRequestProperty("Accept", "application/json");
            // The package name and its signing certificate are sent with the key so the API can
            // identify the calling app.
            String pkgName = this.getPackageName();
            urlConnection.setRequestProperty("X-Android-Package", pkgName);
            String sig = Utils.getSignature(getPackageManager(), pkgName);
            urlConnection.setRequestProperty("X-Android-Cert", sig);
			urlConnection.setRequestMethod("POST");
			
			urlConnection.connect();

			is = urlConnection.getInputStream();
            // Parses straight from the response stream, so the whole body is read before the
            // finally block closes it.
            document = builder.parse(is);
			
    	} catch (Exception e) {
    		
    		Log.e("MapShowActivity", "Exception: " + Log.getStackTraceString(e));

    	} finally {

    	    if (is != null) {
    	        try {
    	            is.close();
				} catch (IOException e) {
					e.printStackTrace();				}
    	    }
    	    if (urlConnection != null) {
    	        urlConnection.disconnect();
    	    }
    	}

    	return document;
                
    }
    
    /**
     * Flattens every step of the route into one point list: the step's start, its decoded polyline
     * points, then its end. Returns null for a null document, which draw() treats as no route, and
     * an empty list when the reply has no steps.
     */
    public ArrayList<LatLng> getDirection(Document doc) {
    	
    	if (doc == null) {
    		return null;
    	}
    	NodeList nl1;
        ArrayList<LatLng> listGeopoints = new ArrayList<LatLng>();

        nl1 = doc.getElementsByTagName("step");
        if (nl1.getLength() > 0) {
            for (int i=0; i < nl1.getLength(); i++) {              
                Element step = (Element)nl1.item(i);
                Element start = (Element)step.getElementsByTagName("start_location").item(0);
                // Float.valueOf parses the coordinate text before it is widened to a double.
                listGeopoints.add(new LatLng(Float.valueOf(start.getElementsByTagName("lat").item(0).getTextContent()),Float.valueOf(start.getElementsByTagName("lng").item(0).getTextContent())));
                Element polyline = (Element) step.getElementsByTagName("polyline").item(0);
                ArrayList<LatLng> subPath = decodePoly(polyline.getElementsByTagName("points").item(0).getTextContent());
                for(int j=0; j < subPath.size(); j++)
                    listGeopoints.add(new LatLng(subPath.get(j).latitude, subPath.get(j).longitude));
                Element end = (Element)step.getElementsByTagName("end_location").item(0);
                listGeopoints.add(new LatLng(Float.valueOf(end.getElementsByTagName("lat").item(0).getTextContent()),Float.valueOf(end.getElementsByTagName("lng").item(0).getTextContent())));
            }
        }

        return listGeopoints;
    }
    
    /**
     * Decodes the standard encoded polyline format. Each value is read 5 bits per character, low
     * bits first, after subtracting 63 from the character; bit 0x20 means more characters follow,
     * and the lowest bit of the result gives the sign. Values are deltas from the previous point
     * in units of 1E-5 degrees.
     */
    private ArrayList<LatLng> decodePoly(String encoded) {

        ArrayList<LatLng> poly = new ArrayList<LatLng>();
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;

        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // For example 'A' is 65, so b is 2, the loop stops, result is 2, even, and dlat is 1;
            // '@' gives result 1, odd, so the value is ~0, which is -1. The string A@ yields one
            // point at 0.00001, -0.00001.
            int dlat = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
            lat += dlat;

            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlng = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
            lng += dlng;

            // The running sums are absolute coordinates; dividing by 1E5 turns them back into
            // degrees.
            LatLng position = new LatLng((double) lat/1E5, (double) lng/1E5);
            poly.add(position);
        }
        return poly;
    }
    
    /**
     * Runs on a worker thread and only touches the map through addPolyline. Before the target
     * stage it draws a blue route from the device to the target and, when a service point exists
     * and the first route came back, a green route from the target to the service point; after
     * that stage, only a green route from the device to the service point.
     */
    private void draw(LatLng actualPoint, LatLng startPoint, LatLng endPoint, Boolean wayBack) {
    	
    	PolylineOptions line;

    	if (actualPoint != null && startPoint != null && wayBack == false) {
    		
    		Document pathToAccident = getDocument(actualPoint, startPoint, "driving");
        	ArrayList<LatLng> routeToAccidentPoints = getDirection(pathToAccident);
        	line = new PolylineOptions().width(10).color(Color.BLUE);
        	// A null list means the request failed; an empty list still adds a polyline with no
        	// points.
        	if (routeToAccidentPoints != null) {
        		for (int i = 0; i < routeToAccidentPoints.size(); i++) {
            		line.add(routeToAccidentPoints.get(i));
            	}
        		addPolyline(line);

        		if (endPoint != null) {
    				Document pathFromAccident = getDocument(startPoint, endPoint, "driving");
    		    	ArrayList<LatLng> routeFromAccidentPoints = getDirection(pathFromAccident);
    		    	
    		    	if (routeFromAccidentPoints != null) {
    		    		line = new PolylineOptions().width(10).color(Color.GREEN);
    		        	for (int i = 0; i < routeFromAccidentPoints.size(); i++) {
    		        		line.add(routeFromAccidentPoints.get(i));
    		        	}
    		        	addPolyline(line);
    		    	}
    			}
        	}    		
    	}
		if (actualPoint != null && endPoint != null && wayBack == true) {
			Document pathToAccident = getDocument(actualPoint, endPoint, "driving");
	    	ArrayList<LatLng> routeToAccidentPoints = getDirection(pathToAccident);  
	    	if (routeToAccidentPoints != null) {
	    		line = new PolylineOptions().width(10).color(Color.GREEN);
	        	for (int i = 0; i < routeToAccidentPoints.size(); i++) {
	        		line.add(routeToAccidentPoints.get(i));
	        	}
	        	addPolyline(line);
	    	}
    	}	
    }

    /** The map takes its lines on the main thread. */
    private void addPolyline(final PolylineOptions line) {
    	// Each route gets its own PolylineOptions, so the one handed to the queued runnable is not
    	// changed afterwards.
    	runOnUiThread(new Runnable() {
    		public void run() {
    			myMap.addPolyline(line);
    		}
    	});
    }
			
		
		
    /**
     * The receiver's branches and onCreate close the screen through here; it returns RESULT_OK
     * with extras telling the caller why.
     */
    @Override
	public void finish() {

		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// canceled goes in through a Bundle and the other flags as single extras; all of them end
		// up in the same extras.
		if (canceled)
		{
			bundle.putBoolean("canceled", true);
			intent.putExtras(bundle);
		}
		
		if (endApp)
		{
			intent.putExtra("absoluteEnd", true);
		}

		if (type > 0)
		{
			intent.putExtra("type", type);
		}

		if (switched)
		{
			intent.putExtra("actionType", actionType);
			intent.putExtra("switched", true);
		}
		
		// Added unconditionally, so the caller gets the id even when no flag is set.
		intent.putExtra("actionExtId", actionExtId);
		
    	setResult(RESULT_OK, intent);
    	if (commService != null) {
    		// Points the notification back at ActionActivity, since this screen is closing.
    		commService.updateNotification(ActionActivity.class, getString(R.string.app_name) + " " + getString(R.string.app_in_action));
    	}

    	super.finish();
	}
}
