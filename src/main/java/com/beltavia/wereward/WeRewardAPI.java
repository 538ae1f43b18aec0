/*
 * Talks to the rewards server: each public method builds a path with query or a form, sends it
 * through get, post or execute, and passes the reply to ok, which yields a JSONObject only when
 * its status.errors array is empty. The list loaders write into the Singleton's shared lists and
 * totals, then post the matching screen's Runnable to that screen's UI thread, so screens read the
 * lists only after being told. challenge, follow and share send m_userId, so reAuthPatron has to
 * have run first in the process.
 */
package com.beltavia.wereward;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's only client of the rewards server; Singleton creates it once. Every call runs on the
 * caller's thread. Network failures are logged and give null, false or an empty result.
 */
public class WeRewardAPI {

	private static final String SERVER = "https://api.rewards-service.example";
	/**
	 * Sent as app_version with each reauth only.
	 */
	private static final String APP_VERSION = "1.5";

	/**
	 * The signed-in patron's id, set by reAuthPatron.
	 */
	public String m_userId;

	/**
	 * Only builds the address; nothing is sent. The device id comes from the Singleton here, while
	 * reAuthPatron reads it from WeRewardPreferences.
	 */
	public String getPatronLoginUrl(Context context) {
		return SERVER + "/webview/login?apikey=" + Keys.WEREWARD_API_KEY
				+ "&device_id=" + encode(Singleton.getInstance().getDeviceId());
	}

	/**
	 * Returns the text of the page at url, or null when it cannot be read.
	 */
	public String scrapeJSON(String url) {
		// Unlike get, the URL is used as given: no server prefix and no API key are added, so the
		// caller has to put both in.
		return execute(new HttpGet(url));
	}

	public String reAuthPatron(Context context, String patronId, String authKey) {
		// Set before the request, so it names this patron even when the reauth fails.
		m_userId = patronId;
		// The reply is returned unchecked, errors and all, for the caller to read; null only on a
		// network failure.
		return post("/api/patrons/reauth", "patron_id", patronId, "authentication_key", authKey,
				"device_id", new WeRewardPreferences(context).getDeviceId(), "app_version", APP_VERSION);
	}

	/**
	 * Fills list with the places around the Singleton's coordinates and stores the patron's totals
	 * and the ad; the nearby screen, when there is one, is then refreshed.
	 */
	public void search(String patronId, ArrayList<Business> list, int count, int radius, String category, String query, boolean byPoints) {
		Singleton s = Singleton.getInstance();
		// The Singleton's coordinates at call time go in unencoded; encode turns a null category
		// or query into an empty value, and sort is "points" when byPoints holds, else "range".
		JSONObject json = ok(get("/api/businesses/search?patron_id=" + encode(patronId)
				+ "&latitude=" + s.getLatitude() + "&longitude=" + s.getLongitude()
				+ "&count=" + count + "&radius=" + radius + "&category=" + encode(category)
				+ "&query=" + encode(query) + "&sort=" + (byPoints ? "points" : "range")));
		if (json != null) {
			try {
				JSONArray businesses = json.getJSONArray("businesses");
				// getJSONArray throws before this clear when the reply lacks businesses, so the
				// old list then stays as it was.
				list.clear();
				for (int i = 0; i < businesses.length(); i++) {
					list.add(parseBusiness(businesses.getJSONObject(i)));
				}
				// optString with a null default gives null, not an empty string, when the key is
				// missing; the optLong totals below fall to 0 instead.
				s.setUserAddress(json.optString("user_address", null));
				s.setCurrentBalance(json.optLong("current_points"));
				s.setTotalApproved(json.optLong("count_of_approved_bonuses"));
				s.setTotalPending(json.optLong("count_of_pending_bonuses"));
				JSONObject ad = json.optJSONObject("ad");
				// With no ad in the reply, the previous ad, its business and image stay in the
				// Singleton.
				if (ad != null) {
					s.setAd(ad.getString("image_url"));
					s.setAdBusinessParm(parseBusiness(ad.getJSONObject("business")));
					s.setAdImage(new BitmapFromUrl(ad.getString("image_url"), 0, 0).getMyBitmap());
				}
			} catch (JSONException e) {
				Log.e(getClass().getName(), "JSONException: " + e.toString());
			}
		}
		// Runs even when the request failed, so the screen is refreshed on failure too, with the
		// values already stored.
		HomeScreen home = s.getNearbyScreen();
		if (home != null) {
			home.setNewTotals((int) s.getCurrentBalance(), (int) s.getTotalApproved(), (int) s.getTotalPending());
			home.runOnUiThread(home.returnRes);
		}
	}

	/**
	 * Appends one page of products to the Singleton's action businesses; page 1 starts the list
	 * afresh, so a refresh after a claim does not list the products twice.
	 */
	public void getProducts(String patronId, int page) {
		JSONObject json = ok(get("/api/products?patron_id=" + encode(patronId) + "&page=" + page));
		if (json != null) {
			try {
				// Pages above 1 append; page 1 empties the list only once the reply has passed ok,
				// so a failed first page keeps the old products.
				if (page == 1) {
					Singleton.getInstance().getActionBusinesses().clear();
				}
				JSONArray products = json.getJSONArray("products");
				for (int i = 0; i < products.length(); i++) {
					Singleton.getInstance().getActionBusinesses().add(parseBusiness(products.getJSONObject(i)));
				}
			} catch (JSONException e) {
				Log.e(getClass().getName(), "JSONException: " + e.toString());
			}
		}
		// Posted whatever the outcome, so the list screen is refreshed after a failure as well.
		ProductListScreen screen = Singleton.getInstance().getProductListScreen();
		if (screen != null) {
			screen.runOnUiThread(screen.returnRes);
		}
	}

	public String getProduct(String patronId, String productId) {
		// Raw reply text without ok, so the caller must check status itself; null on network
		// failure.
		return get("/api/products/" + encode(productId) + "?patron_id=" + encode(patronId));
	}

	/**
	 * Appends one page of tasks to the Singleton's tasks.
	 */
	public void getTasks(String patronId, int page) {
		JSONObject json = ok(get("/api/tasks?patron_id=" + encode(patronId) + "&page=" + page));
		if (json != null) {
			try {
				// Unlike getProducts, no page clears this list; emptying it before a reload is up
				// to the caller.
				JSONArray tasks = json.getJSONArray("tasks");
				for (int i = 0; i < tasks.length(); i++) {
					JSONObject o = tasks.getJSONObject(i);
					Task t = new Task();
					// public_id is required: a task without it throws, ending the loop with the
					// tasks before it already added.
					t.publicId = o.getString("public_id");
					t.name = o.optString("name");
					t.tagline = o.optString("tagline");
					t.points = o.optInt("points");
					t.photoUrl = o.optString("photo_url", null);
					t.photoUrlSmall = o.optString("photo_url_small", null);
					Singleton.getInstance().getTasks().add(t);
				}
			} catch (JSONException e) {
				Log.e(getClass().getName(), "JSONException: " + e.toString());
			}
		}
		TaskListScreen screen = Singleton.getInstance().getTaskListScreen();
		if (screen != null) {
			screen.runOnUiThread(screen.returnRes);
		}
	}

	/**
	 * Refills the Singleton's reward, referral and cash-out lists and the patron's totals, then
	 * refreshes the rewards screen. Returns the reply text.
	 */
	public String getRewards(String patronId) {
		// The reply is kept so it is returned even when ok refuses it.
		String reply = get("/api/rewards?patron_id=" + encode(patronId));
		JSONObject json = ok(reply);
		Singleton s = Singleton.getInstance();
		if (json != null) {
			try {
				// Each fillRewards empties and refills one list; if a later array is missing, the
				// lists already done are replaced and the rest keep their old entries.
				fillRewards(s.getPendingRewards(), json.getJSONArray("pending"));
				fillRewards(s.getApprovedRewards(), json.getJSONArray("approved"));
				fillRewards(s.getDeclinedRewards(), json.getJSONArray("declined"));
				JSONArray referrals = json.getJSONArray("referrals");
				s.getReferrals().clear();
				for (int i = 0; i < referrals.length(); i++) {
					JSONObject o = referrals.getJSONObject(i);
					Referral r = new Referral();
					r.name = o.optString("name");
					r.location = o.optString("location");
					r.avatar = o.optString("avatar", null);
					r.pointsEarned = o.optLong("points_earned");
					s.getReferrals().add(r);
				}
				JSONArray cashOuts = json.getJSONArray("cash_outs");
				s.getCashOuts().clear();
				for (int i = 0; i < cashOuts.length(); i++) {
					s.getCashOuts().add(parseCashOut(cashOuts.getJSONObject(i)));
				}
				// Reached only when every list parsed, so the totals never change after a partial
				// parse.
				s.setCurrentBalance(json.optLong("current_points"));
				s.setLifetimePoints(json.optLong("lifetime_points"));
				s.setTotalPending(json.optLong("count_of_pending_bonuses"));
				s.setTotalApproved(json.optLong("count_of_approved_bonuses"));
			} catch (JSONException e) {
				Log.e(getClass().getName(), "JSONException: " + e.toString());
			}
		}
		RewardsScreen screen = s.getRewardsScreen();
		if (screen != null) {
			// Both Runnables are posted in this order and run one after another on the UI thread.
			screen.runOnUiThread(screen.headerVars);
			screen.runOnUiThread(screen.returnRes);
		}
		return reply;
	}

	/**
	 * Moves the patron's balance into a PayPal cash out; on success the Singleton's balance and
	 * cash-out list show it.
	 */
	public Boolean cashout(String patronId) {
		// A refusal or network failure returns false with the balance and list unchanged.
		JSONObject json = ok(post("/api/patrons/cashout", "patron_id", patronId));
		if (json == null) {
			return false;
		}
		try {
			Singleton.getInstance().setCurrentBalance(json.getLong("current_points"));
			// The new cash out goes in at index 0, ahead of the entries getRewards loaded.
			Singleton.getInstance().getCashOuts().add(0, parseCashOut(json.getJSONObject("cash_out")));
		} catch (JSONException e) {
			Log.e(getClass().getName(), "JSONException: " + e.toString());
		}
		RewardsScreen screen = Singleton.getInstance().getRewardsScreen();
		if (screen != null) {
			// Only the header Runnable is posted here, not returnRes.
			screen.runOnUiThread(screen.headerVars);
		}
		return true;
	}

	/**
	 * Like the calls below, true only when the reply parsed and its status.errors was empty; a
	 * network failure or any server error gives false.
	 */
	public Boolean moreInfo(String patronId, String address, String city, String state, String zip, String ssnfein) {
		return ok(post("/api/patrons/more_info", "patron_id", patronId, "address", address, "city", city,
				"state", state, "zip", zip, "ssnfein", ssnfein)) != null;
	}

	public Boolean challenge(String rewardPublicId, String text) {
		// Sends m_userId, not a passed id, so reAuthPatron must have set it first.
		return ok(post("/api/rewards/challenge", "patron_id", m_userId, "public_id", rewardPublicId, "text", text)) != null;
	}

	public Boolean feedback(String patronId, String text) {
		return ok(post("/api/feedback", "patron_id", patronId, "text", text)) != null;
	}

	public Boolean tweetOut(String patronId, String text, boolean twitter, boolean facebook, boolean foursquare, boolean referral) {
		// The flags go as the strings "true" or "false".
		return ok(post("/api/patrons/holla", "patron_id", patronId, "text", text, "twitter", "" + twitter,
				"facebook", "" + facebook, "foursquare", "" + foursquare, "referral", "" + referral)) != null;
	}

	public Boolean follow(String twitterId) {
		return ok(post("/api/patrons/follow", "patron_id", m_userId, "twitter_id", twitterId)) != null;
	}

	public TwitterRelationship getTwitterRelationship(String patronId, long twitterId) {
		// The long id is written in decimal and needs no encoding.
		JSONObject json = ok(get("/api/patrons/relationship?patron_id=" + encode(patronId) + "&twitter_id=" + twitterId));
		if (json == null) {
			return null;
		}
		TwitterRelationship relationship = new TwitterRelationship();
		try {
			// Only followed_by is copied; a reply without the relationship or the key gives null,
			// the same as a refusal.
			relationship.m_target.m_followedBy = json.getJSONObject("relationship").getBoolean("followed_by");
		} catch (JSONException e) {
			Log.e(getClass().getName(), "JSONException: " + e.toString());
			return null;
		}
		return relationship;
	}

	/**
	 * Sends a claim with its photo for the Singleton's business parameter (a place or a product).
	 * Returns the new transaction's public id, or null when the claim was not taken.
	 */
	public String createTransaction(String patronId, String text, int stars, boolean twitter, boolean facebook, boolean foursquare, byte[] jpeg, boolean geoCheckin) {
		Singleton s = Singleton.getInstance();
		// The form is built by hand because execute is called directly, so the API key that post
		// would add is put in here; only the text part carries a UTF-8 content type, and
		// getBusinessParm() is read without a null check, so it must be set before this call.
		MultipartEntityBuilder form = MultipartEntityBuilder.create()
				.addTextBody("apikey", Keys.WEREWARD_API_KEY)
				.addTextBody("patron_id", patronId)
				.addTextBody("business_id", s.getBusinessParm().publicId)
				.addTextBody("text", text, ContentType.create("text/plain", "UTF-8"))
				.addTextBody("stars", "" + stars)
				.addTextBody("twitter", "" + twitter)
				.addTextBody("facebook", "" + facebook)
				.addTextBody("foursquare", "" + foursquare)
				.addTextBody("geo_checkin", "" + geoCheckin)
				.addTextBody("latitude", "" + s.getLatitude())
				.addTextBody("longitude", "" + s.getLongitude());
		// With no jpeg the claim goes without a photo part; the part's file name is always
		// claim.jpg.
		if (jpeg != null) {
			form.addBinaryBody("photo", jpeg, ContentType.create("image/jpeg"), "claim.jpg");
		}
		HttpPost request = new HttpPost(SERVER + "/api/transactions");
		request.setEntity(form.build());
		JSONObject json = ok(execute(request));
		try {
			// Null on refusal, network failure or a reply without transaction.public_id.
			return json == null ? null : json.getJSONObject("transaction").getString("public_id");
		} catch (JSONException e) {
			Log.e(getClass().getName(), "JSONException: " + e.toString());
			return null;
		}
	}

	public Boolean share(String transactionId, String text, boolean twitter, boolean facebook) {
		return ok(post("/api/transactions/share", "patron_id", m_userId, "transaction_id", transactionId,
				"text", text, "twitter", "" + twitter, "facebook", "" + facebook)) != null;
	}

	/**
	 * Refills the business' photo shares, each with its bitmap.
	 */
	public void getPhotoShares(Business business) {
		JSONObject json = ok(get("/api/businesses/" + encode(business.publicId) + "/photos"));
		// Emptied before the reply is checked, so a failed request leaves the business with no
		// photos.
		business.bizPics.clear();
		if (json == null) {
			return;
		}
		try {
			JSONArray photos = json.getJSONArray("photos");
			// A JSONException keeps the photos read before it.
			for (int i = 0; i < photos.length(); i++) {
				WeRewardPhoto photo = new WeRewardPhoto();
				photo.url = photos.getJSONObject(i).getString("url");
				photo.bm = new BitmapFromUrl(photo.url, 100, 100).getMyBitmap();
				business.bizPics.add(photo);
			}
		} catch (JSONException e) {
			Log.e(getClass().getName(), "JSONException: " + e.toString());
		}
	}

	private void fillRewards(ArrayList<Reward> rewards, JSONArray array) throws JSONException {
		// A new formatter per call keeps SimpleDateFormat, which is not thread-safe, unshared; the
		// pattern takes the trailing Z as a literal, so the zone comes from the UTC setting below.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		rewards.clear();
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			Reward r = new Reward();
			// public_id and business are required: a reward without them throws out of fillRewards
			// and stops the rest of getRewards' parsing.
			r.public_id = o.getString("public_id");
			r.type = o.optInt("type");
			r.point_value = o.optInt("point_value");
			r.photo_url = o.optString("photo_url", null);
			r.approved_reason = o.optString("approved_reason");
			r.reject_reason = o.optString("reject_reason");
			r.promotional = o.optBoolean("promotional");
			r.bSimpleCheckIn = o.optBoolean("simple_checkin");
			r.business = parseBusiness(o.getJSONObject("business"));
			try {
				// A missing auto_approve_on gives optString's empty string, which fails to parse,
				// so the date becomes null.
				r.auto_approve_on = format.parse(o.optString("auto_approve_on"));
			} catch (ParseException e) {
				r.auto_approve_on = null;
			}
			rewards.add(r);
		}
	}

	private CashOut parseCashOut(JSONObject o) {
		CashOut c = new CashOut();
		// Missing fields come out as 0.
		c.cashOutId = o.optLong("id");
		c.amount_in_cents = o.optInt("amount_in_cents");
		return c;
	}

	/**
	 * Reads a place or a product; the keys are those ProductListScreen reads for a product.
	 */
	private Business parseBusiness(JSONObject o) {
		// Uses opt getters only, so it never throws: missing strings become null, numbers 0 and
		// booleans false; coordinates and distance are narrowed from double to float.
		Business b = new Business();
		b.id = o.optInt("id");
		b.publicId = o.optString("public_id", null);
		b.businessName = o.optString("name", null);
		b.address1 = o.optString("address1", null);
		b.address2 = o.optString("address2", null);
		b.address3 = o.optString("address3", null);
		b.city = o.optString("city", null);
		b.stateCode = o.optString("state_code", null);
		b.countryCode = o.optString("country_code", null);
		b.zip = o.optString("zip", null);
		b.phone = o.optString("phone", null);
		b.shortDescription = o.optString("short_description", null);
		b.latitude = (float) o.optDouble("latitude", 0);
		b.longitude = (float) o.optDouble("longitude", 0);
		b.distance = (float) o.optDouble("distance", 0);
		b.points = o.optInt("wee_points");
		b.simplePoints = o.optInt("wee_simple_points");
		b.type = o.optString("wee_type", null);
		b.promotional = o.optBoolean("wee_promotional");
		b.noPromo = o.optBoolean("wee_no_promo");
		b.verificationMessage = o.optString("wee_verification_message", null);
		b.photoUrl = o.optString("photo_url", null);
		b.photoSmall = o.optString("photo_url_small", null);
		b.photoMedium = o.optString("photo_url_medium", null);
		b.photoLarge = o.optString("photo_url_large", null);
		b.permalink = o.optString("permalink", null);
		b.twitterId = o.optLong("twitter_id");
		b.twitterEnabled = o.optBoolean("twitter_enabled");
		b.wee_enhanced = o.optBoolean("wee_enhanced");
		b.wee_enhanced_profile_bg_image = o.optString("wee_enhanced_profile_bg_image", null);
		b.wee_enhanced_profile_bg_link = o.optString("wee_enhanced_profile_bg_link", null);
		b.wee_enhanced_profile_fg_floater_image = o.optString("wee_enhanced_profile_fg_floater_image", null);
		b.wee_enhanced_profile_text_color = o.optString("wee_enhanced_profile_text_color", null);
		return b;
	}

	/**
	 * The reply as JSON when it carries no errors, else null.
	 */
	private JSONObject ok(String reply) {
		if (reply == null) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(reply);
			// A reply with no status object or errors array throws here and counts as a failure,
			// like a refusal.
			JSONArray errors = json.getJSONObject("status").getJSONArray("errors");
			if (errors.length() == 0) {
				return json;
			}
			// Every refusal is logged at error level under the class's name, which the tests'
			// apiErrors counts.
			Log.e(getClass().getName(), "errors: " + errors.toString());
		} catch (JSONException e) {
			Log.e(getClass().getName(), "JSONException: " + e.toString());
		}
		return null;
	}

	private String get(String pathAndQuery) {
		// Joins the key with & when the path already has a query, else with ?: for example
		// "/api/tasks?patron_id=p&page=1" gets "&apikey=", while "/api/businesses/b/photos" gets
		// "?apikey=".
		return execute(new HttpGet(SERVER + pathAndQuery + (pathAndQuery.contains("?") ? "&" : "?")
				+ "apikey=" + Keys.WEREWARD_API_KEY));
	}

	/**
	 * Posts the name and value pairs as a form, with the API key.
	 */
	private String post(String path, String... pairs) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("apikey", Keys.WEREWARD_API_KEY));
		// pairs alternate name and value; an odd count throws ArrayIndexOutOfBoundsException at
		// pairs[i + 1], which nothing here catches.
		for (int i = 0; i < pairs.length; i += 2) {
			params.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
		}
		HttpPost request = new HttpPost(SERVER + path);
		try {
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (IOException e) {
			Log.e(getClass().getName(), "IOException: " + e.toString());
			return null;
		}
		return execute(request);
	}

	private String execute(HttpUriRequest request) {
		try {
			// A new client per request; the status code is not read, so an error page's body goes
			// to ok like any other reply.
			HttpResponse response = new DefaultHttpClient().execute(request);
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (IOException e) {
			Log.e(getClass().getName(), "IOException: " + e.toString());
		} catch (RuntimeException e) {
			Log.e(getClass().getName(), "Exception: " + e.toString());
		}
		return null;
	}

	private static String encode(String value) {
		try {
			// Null becomes an empty value; for example "a b&c" is sent as "a+b%26c".
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (IOException e) {
			return "";
		}
	}
}
