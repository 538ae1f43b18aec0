/*
 * Keeps process-wide app state in one lazily created instance: the API client, shared lists of
 * businesses, rewards, referrals, cash-outs and tasks, the current selections passed between
 * screens, references to live screens, patron profile values, and the last known coordinates.
 * Screens read and write it through getters and setters, and the lists are handed out by
 * reference, so callers fill and change them in place. For location, setLm must be called before
 * setupGPS. setupGPS seeds the coordinates from a cached location, then registers two listeners.
 * Each listener writes the coordinates on its first fix and then unregisters itself.
 */
package com.beltavia.wereward;

import android.app.Activity;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import dalvik.system.VMRuntime;

import java.util.ArrayList;
import java.util.List;

public class Singleton {
	
	/**
	 * Created by the first getInstance call and never cleared here, so every later call returns
	 * the same object.
	 */
	private static Singleton _instance;
	
	private Business businessParm;
	private Reward rewardParm;
	private ArrayList<Business> nearbyBusinesses;
	private ArrayList<Business> actionBusinesses;
	private ArrayList<Reward> pendingRewards;
	private ArrayList<Reward> approvedRewards;
	private ArrayList<Reward> declinedRewards;
	private ArrayList<Referral> referrals;
	private WeRewardMain weRewardMainScreen;
	private ArrayList<CashOut> cashOuts;
	private HomeScreen nearbyScreen = null;
	private ProductListScreen productListScreen = null;
	private RewardsScreen rewardsScreen = null;
	private Activity postRewardReturnToScreen = null;
	private WeRewardAPI m_WeRewardAPI;
	private String m_deviceId;
	private long currentBalance;
	private long lifetimePoints;
	private byte[] m_jpeg;
	/**
	 * Both coordinates stay 0 until a location arrives, so a reading of 0,0 can mean that no fix
	 * has been received yet.
	 */
	private double Longitude = 0;
	private double Latitude = 0;
	private String userAddress;
	private Bitmap patronBitmap;
	private String patronAvatar;
	private String patronShortLink;
	private String custServiceId;
	private LocationManager lm;
	private LocationListener locationListener;
	/**
	 * The coarse listener is registered on the network provider and the fine one on GPS; see
	 * createLocationListeners.
	 */
	private LocationListener listenerCoarse;
	private LocationListener listenerFine;
	private int notificationId = 0;
	private Boolean hasAddress;
	private long totalPending;
	private long totalApproved;
	
	// display metrics for devices
	private DisplayMetrics metrics = null;

	/**
	 * Package-private; the rest of this code obtains the instance through getInstance instead.
	 */
	Singleton () {
		initGlobals();		
	}
	
	/**
	 * Creates every list up front, so the list getters never return null and callers can add to
	 * them at once; tasks is declared further down but is still set here.
	 */
	private void initGlobals() {
		m_WeRewardAPI = new WeRewardAPI();
		nearbyBusinesses = new ArrayList<Business>();
		actionBusinesses = new ArrayList<Business>();
		
		pendingRewards = new ArrayList<Reward>();
		approvedRewards = new ArrayList<Reward>();
		declinedRewards = new ArrayList<Reward>();
		referrals = new ArrayList<Referral>();
		cashOuts = new ArrayList<CashOut>();
		tasks = new ArrayList<Task>();
	}

	// Singleton
	public static Singleton getInstance () {
		// synchronized so that two instances are not created on start-up
		synchronized (Singleton.class) {
			if (_instance == null) {
				_instance = new Singleton();
			}
		}
		
		return _instance;
	}
	
	public WeRewardAPI getWeRewardAPI() {
		return m_WeRewardAPI;
	}

	/**
	 * Stores the caller's array itself, so later writes to that array by the caller show through
	 * getJPEG.
	 */
	public void setJPEG (byte[] jpeg) {
		if (m_jpeg != null) {
			m_jpeg = null;
		}
		
		m_jpeg = jpeg;
	}
	
	public byte[] getJPEG () {
		return m_jpeg;
	}

	public void setDeviceId(String deviceId) {
		m_deviceId = deviceId;
	}

	public String getDeviceId() {
		return m_deviceId;
	}
	
	public void setPatronAvatar(String patronAvatar){
		this.patronAvatar = patronAvatar;
	}
	
	public String getPatronAvatar(){
		return patronAvatar;
	}
	
	public void setPatronShortLink(String patronShortLink){
		this.patronShortLink = patronShortLink;
	}
	
	public String getPatronShortLink(){
		return patronShortLink;
	}
	
	public void setCustServiceId(String custServiceId){
		this.custServiceId = custServiceId;
	}
	
	public String getCustServiceId(){
		return custServiceId;
	}
	
	public void setHasAddress(Boolean hasAddress){
		this.hasAddress = hasAddress;
	}
	
	public Boolean getHasAddress(){
		return hasAddress;
	}
	
	public void setCurrentBalance(long balance){
		currentBalance = balance;
	}
	
	public long getCurrentBalance(){
		return currentBalance;
	}
	
	public void setLifetimePoints(long lifetimePoints){
		this.lifetimePoints = lifetimePoints;
	}
	
	public long getLifetimePoints(){
		return lifetimePoints;
	}
	
	/**
	 * Must run before setupGPS, createLocationListeners or any listener callback, because all of
	 * them call getLm() without a null check.
	 */
	public void setLm(LocationManager locationManager){
		if(lm != null)
			lm = null;
		lm = locationManager;
	}
	
	public LocationManager getLm(){
		return lm;
	}
	
	public LocationListener getLocationListener() {
		return locationListener;
	}

	public LocationListener getCoarseLocationListener(){
		return listenerCoarse;
	}
	
	public LocationListener getFineLocationListener(){
		return listenerFine;
	}
	
	public void setLongitude(double longitude){
		this.Longitude = longitude;
	}
	
	public double getLongitude(){
		return Longitude;
	}
	
	public void setLatitude(double latitude){
		this.Latitude = latitude;
	}
	
	public double getLatitude(){
		return Latitude;
	}
			
	/**
	 * Tries the cached location of the network provider first, then GPS, then passive; the first
	 * non-null one wins. For example, if network has none but GPS has one, the GPS fix is used and
	 * passive is never asked.
	 */
	public void setupGPS(){
		
    	Location loc = getInstance().getLm().getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    	if (loc == null) {
    		loc = getInstance().getLm().getLastKnownLocation(LocationManager.GPS_PROVIDER);
    	}
    	if (loc == null) {
    		loc = getInstance().getLm().getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
    	}

    	currentLocation = loc;
    	
    	List<String> providers = getInstance().getLm().getAllProviders();
    	for(int i = 0; i < providers.size(); i++)
    		Log.e(this.getClass().getSimpleName(), "provider: " + providers.get(i));
     	
    	// When all three providers return null, the coordinates keep their earlier values, which
    	// is 0,0 on a first run.
    	if(loc != null){
    		getInstance().setLongitude(loc.getLongitude()); 
    		getInstance().setLatitude(loc.getLatitude());
    	}else{
    		Log.e(this.getClass().getSimpleName(), "Location null");
    	}
    	
    	// Each call registers a new pair of listeners in place of any earlier pair.
    	createLocationListeners();

	}
	
	private Location currentLocation;
	/**
	 * Starts true and is changed only by onStatusChanged.
	 */
	private boolean locationAvailable = true;
	private void createLocationListeners(){
		
		Criteria c1 = new Criteria();
		c1.setAccuracy(Criteria.ACCURACY_FINE);
	  		
		Criteria c2 = new Criteria();
		c2.setAccuracy(Criteria.ACCURACY_COARSE);				
		
		// An earlier pair that has had no fix yet is still registered; the new pair replaces it.
		if (listenerCoarse != null)
			getInstance().getLm().removeUpdates(listenerCoarse);
		if (listenerFine != null)
			getInstance().getLm().removeUpdates(listenerFine);

		// Each listener is a new inner instance, so it writes into this Singleton's fields.
		listenerCoarse = new LocalLocationListener();
		if(listenerCoarse != null)
			Log.i(this.getClass().getSimpleName(), "Course listener created.");
		else
			Log.e(this.getClass().getSimpleName(), "Course listener NOT created.");
		
		listenerFine = new LocalLocationListener();
		if(listenerFine != null)
			Log.i(this.getClass().getSimpleName(), "Fine listener created.");
		else
			Log.e(this.getClass().getSimpleName(), "Fine listener NOT created.");
		
        // A minimum time and distance of 0 ask for updates as often as the provider gives them.
        // Because each listener removes itself on its first fix, each registration yields at most
        // one location.
        getInstance().getLm().requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listenerCoarse);				
        getInstance().getLm().requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listenerFine);						
        			 		
	}
	
	/**
	 * Inner class so its callbacks can update the outer currentLocation, locationAvailable and
	 * coordinates directly.
	 */
	private class LocalLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location loc) {
			Log.e(this.getClass().getSimpleName(), "location changed");
			currentLocation = loc;
			setCurrentGpsLocation(loc);
			// Unregisters after the first fix, so fresh coordinates later need another setupGPS
			// call.
			Singleton.getInstance().getLm().removeUpdates(this);
		}

		@Override
		public void onProviderDisabled(String provider) {
			Log.e(this.getClass().getSimpleName(), "provider disabled");
			// Disable and enable events carry no location, so the helper falls back to the network
			// provider's cached location.
			setCurrentGpsLocation(null);
		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.e(this.getClass().getSimpleName(), "provider enabled");
			setCurrentGpsLocation(null);			
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.e(this.getClass().getSimpleName(), provider + " status: " + status);
			// OUT_OF_SERVICE and TEMPORARILY_UNAVAILABLE clear the flag and AVAILABLE sets it; any
			// other status code leaves it unchanged.
			switch (status) {
			case LocationProvider.OUT_OF_SERVICE:
				locationAvailable = false;
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				locationAvailable = false;
				break;
			case LocationProvider.AVAILABLE:
				locationAvailable = true;
				break;
			}
			setCurrentGpsLocation(null);
		}
		
		/**
		 * A null location is replaced by the network provider's cached one. If that is also null,
		 * the NullPointerException is caught, the old coordinates stay, and those old values are
		 * logged.
		 */
		private void setCurrentGpsLocation(Location location){
			if (location == null)
				location = getInstance().getLm().getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			
			try {
				getInstance().setLongitude(location.getLongitude());
				getInstance().setLatitude(location.getLatitude());
			} catch (NullPointerException e) {
				Log.e("NullPointerException", "NullPointerException when getting GPS location at: "+getInstance().getLongitude()+ "," +getInstance().getLatitude());
			}	
		}	
	}
	
	/**
	 * Returns the live list, not a copy, so changes made by any screen are seen by all of them.
	 */
	public ArrayList<Business> getNearbyBusinesses() {
		return nearbyBusinesses;
	}
		
	public void setNearbyScreen(HomeScreen nearbyScreen){
		if(this.nearbyScreen != null)
			this.nearbyScreen = null;
		this.nearbyScreen = nearbyScreen;
	}
	
	public HomeScreen getNearbyScreen(){
		return nearbyScreen;
	}
	
	public void setUserAddress(String userAddress){
		this.userAddress = userAddress;
	}
	
	public String getUserAddress(){
		return userAddress;
	}
	
	/**
	 * Recycles the bitmap held before, so any view still drawing a bitmap from getPatronBitmap
	 * must stop first. Callers must not pass the bitmap already held, since it would be recycled
	 * before being stored.
	 */
	public void setPatronBitmap (Bitmap patronBitmap) {
		if (this.patronBitmap != null) {
			this.patronBitmap.recycle();
			this.patronBitmap = null;
		}
		this.patronBitmap = patronBitmap;
	}
	
	public Bitmap getPatronBitmap(){
		return patronBitmap;
	}
	
	public void setProductListScreen(ProductListScreen productListScreen){
		if(this.productListScreen != null)
			this.productListScreen = null;
		this.productListScreen = productListScreen;
	}
	
	public ProductListScreen getProductListScreen(){
		return productListScreen;
	}
	
	public ArrayList<Business> getActionBusinesses(){
		return actionBusinesses;
	}
	
	public ArrayList<Reward> getPendingRewards(){
		return pendingRewards;
	}
	
	public ArrayList<Reward> getApprovedRewards(){
		return approvedRewards;
	}
	
	public ArrayList<Reward> getDeclinedRewards(){
		return declinedRewards;
	}
	
	public ArrayList<Referral> getReferrals(){
		return referrals;
	}
	
	public void setTotalPending(long pending){
		totalPending = pending;
	}
	
	public long getTotalPending(){
		return totalPending;
	}
	
	public void setTotalApproved(long approved){
		totalApproved = approved;
	}
	
	public long getTotalApproved(){
		return totalApproved;
	}
	
	public void setRewardsScreen(RewardsScreen rewardsScreen){
		if(this.rewardsScreen != null)
			this.rewardsScreen = null;
		this.rewardsScreen = rewardsScreen;
	}
	
	public RewardsScreen getRewardsScreen(){
		return rewardsScreen;
	}
	
	/**
	 * Must be set before TaskDetailScreen opens; that screen reads publicId and points from it
	 * without a null check.
	 */
	private Task currentTask;
	
	public void setBusinessParm (Business business) { 
		if (businessParm != null) {
			businessParm = null;
		}
		
		businessParm = business;
	}
	
	/**
	 * Filled by TaskDetailScreen with the transaction id read from the result page, just before it
	 * opens TaskShareScreen.
	 */
	private String taskTID;
	
	public Business getBusinessParm () {
		return businessParm;
	}

	public void setCurrentTask (Task task) {
		if(currentTask != null)
			currentTask = null;
		
		currentTask = task;
	}
	
	public Task getCurrentTask () {
		return currentTask;
	}

	public void setTaskTID (String taskTID) {
		this.taskTID = taskTID;
	}
	
	public String getTaskTID (){
		return taskTID;
	}
	
	public void setRewardParm (Reward reward) {
		if (rewardParm != null) {
			rewardParm = null;
		}
		
		rewardParm = reward;
	}
	
	public Reward getRewardParm () {
		return rewardParm;
	}
	
	public void setWeRewardMainScreen(WeRewardMain mainScreen) {
		if (weRewardMainScreen != null) {
			weRewardMainScreen = null;
		}
		
		weRewardMainScreen = mainScreen;
	}
	
	public WeRewardMain getWeRewardMainScreen () {
		return weRewardMainScreen;
	}
	
	public void setPostRewardReturnToScreen (Activity activity) {
		if (postRewardReturnToScreen != null) {
			postRewardReturnToScreen = null;
		}
		postRewardReturnToScreen = activity;
	}
	
	public Activity getPostRewardReturnToScreen () {
		return postRewardReturnToScreen;
	}

	private ArrayList<Task> tasks;
	
	public void setTaskListScreen (TaskListScreen taskListScreen) {
		if (this.taskListScreen != null) {
			this.taskListScreen = null;
		}
		
		this.taskListScreen = taskListScreen;
	}
	
	public TaskListScreen getTaskListScreen () {
		return taskListScreen;
	}
	
	public ArrayList<Task> getTasks () {
		return tasks;
	}
	
	private TaskListScreen taskListScreen = null;
	
	public ArrayList<CashOut> getCashOuts(){
		return cashOuts;
	}
	
	private String ad;
	public void setAd(String _ad){
		ad = _ad;
	}
	public String getAd(){
		return ad;
	}
	
	private Bitmap adImage;
	/**
	 * Same rule as setPatronBitmap: the earlier image is recycled, so do not pass the image
	 * already held.
	 */
	public void setAdImage(Bitmap adImg){
		if(adImage != null){
			adImage.recycle();
			adImage = null;
		}
		adImage = adImg;
	}	
	public Bitmap getAdImage(){
		return adImage;
	}
	
	private Business adBusinessParm;
	public void setAdBusinessParm (Business business) { 
		if (adBusinessParm != null) {
			adBusinessParm = null;
		}
		adBusinessParm = business;
	}
	public Business getAdBusinessParm () {
		return adBusinessParm;
	}
	
	public void setNotificationId(int nid){
		notificationId = nid;
	}
	
	public int getNotificationId(){
		return notificationId;
	}
	
	private int navigateIndex = 0;
	public void setNavigateIndex(int i){
		navigateIndex = i;
	}
	
	public int getNavigateIndex(){
		return navigateIndex;
	}

	/**
	 * Logs heap figures in bytes. The minimum heap size comes from the Dalvik VMRuntime, and that
	 * line is skipped when the runtime is null.
	 */
	public static void showMemory() {
		Log.i("WeReward", "free memory  : " + Runtime.getRuntime().freeMemory());
		Log.i("WeReward", "total memory : " + Runtime.getRuntime().totalMemory());
		Log.i("WeReward", "max mem      : " + Runtime.getRuntime().maxMemory());
		
		// Dalvik VM minimum heap size
		if (VMRuntime.getRuntime() != null) {
			Log.i("WeReward", "min heap size: " + VMRuntime.getRuntime().getMinimumHeapSize());
		}
	}
	
	/**
	 * Runs System.gc on a new thread so the caller does not wait; the call is only a request to
	 * the VM.
	 */
	public static void gc() {
		Thread t = new Thread(){
			@Override
			public void run(){
				System.gc();
			}
		};
		t.start();
	}

	/**
	 * Must be set before TaskDetailScreen.onCreate runs, which reads densityDpi from it without a
	 * null check.
	 */
	public void setMetrics(DisplayMetrics metrics) {
		this.metrics = metrics;
	}

	public DisplayMetrics getMetrics() {
		return metrics;
	}

}
