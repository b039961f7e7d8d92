/*
 * Plays the Android system around the app inside one Robolectric test. setUp sets device services,
 * resets the app's static state, starts an ApiServer over stubs/api/data and points every app URL
 * at it. Activities are kept on stack as ActivityControllers and services in services. step idles
 * the main looper, starts what the app asked for, and calls current to destroy finished activities
 * and resume the one below. run and until repeat step with 20 ms sleeps; a test calls setUp,
 * optionally signIn, then launch or home, and tearDown last.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.Session;
import com.torsavex.ipadio.broadcastdetails;
import com.torsavex.ipadio.facebookconnect;
import com.torsavex.ipadio.info;
import com.torsavex.ipadio.ipadioApp;
import com.torsavex.ipadio.register;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;

import stub.api.ApiServer;

/**
 * The host's part of the phone the app runs on, under Robolectric: it sets the device up as a
 * phone (storage mounted, a connected network, cameras, an accelerometer, a line number), runs the API stand-in
 * from stubs/api and points the app's settings at it, signs a Facebook account in to the
 * sign-in stand-in, and plays the system: it runs the main
 * looper while the app works and brings up each activity and service the app starts.
 */
public class Phone {
	public static final String EMAIL = "user@example.com", PASSWORD = "password1";
	/**
	 * The server is replaced on each setUp and stopped by tearDown; tests may also stop it to make
	 * the app's calls fail.
	 */
	public static ApiServer server;
	/**
	 * Paths are appended to this directly, with no separator added, both for the app's URLs and in
	 * post and get.
	 */
	public static String base;
	/**
	 * Activities in start order, with the last one on top; current removes the finished ones.
	 */
	public static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

	/** A phone on a new install with the API stand-in running. */
	public static Application setUp() {
		Application app = RuntimeEnvironment.getApplication();
		// Device traits the app is given: mounted storage, a connected Wi-Fi network, a camera
		// feature with cameras facing back (0) and front (1), a line number and an accelerometer.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		setNetwork(ConnectivityManager.TYPE_WIFI, true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo ci = new Camera.CameraInfo();
			ci.facing = id;
			ShadowCamera.addCameraInfo(id, ci);
		}
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+441632960000");
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// These static collections would otherwise carry over between tests in the same JVM, so
		// each setUp empties them, together with the app's static user, channels, channel id and
		// the value setUdid stores.
		stack.clear();
		services.clear();
		outside.clear();
		ipadioApp.iu = null;
		ipadioApp.userChannels = null;
		ipadioApp.setCurrentChannelId(null);
		ipadioApp.setUdid(app, "");
		// A server left running by an earlier setUp without a tearDown is stopped before the new
		// one starts.
		if (server != null) server.stop();
		server = new ApiServer(new File("stubs/api/data"));
		base = server.start();
		ipadioApp.apiUrl = base;
		// The help, terms, map and graph URLs all point at the same server as the API.
		info.helpUrl = base + "text/31330";
		register.termsUrl = base + "text/31331";
		broadcastdetails.mapHost = base;
		facebookconnect.graphUrl = base;
		Session.accountId = "55501";
		Session.accountName = "Sam Tester";
		return app;
	}

	/**
	 * Only the server is stopped here; activities and services stay until the next setUp clears
	 * them.
	 */
	public static void tearDown() {
		if (server != null) server.stop();
		server = null;
	}

	/** Connects the device to a network of the given type, or disconnects it. */
	public static void setNetwork(int type, boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how ConnectivityManager reports that there is no connection.
		shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** Signs the seeded account in, as the login page would store it, and returns the token. */
	public static String signIn() throws Exception {
		// Posts the seeded credentials as a form. The Data field of the answer is the token, which
		// setUdid stores as the app keeps it, so the app's later calls carry it.
		JSONObject json = new JSONObject(post("account/getaccesstoken.json", "email", EMAIL, "password", PASSWORD, "application", "android"));
		String token = json.getString("Data");
		ipadioApp.setUdid(RuntimeEnvironment.getApplication(), token);
		return token;
	}

	/** A signed-in phone: the app started from its launcher activity, run until home shows. */
	public static Activity home() throws Exception {
		// Because setUp runs first, any earlier state is dropped. The token is stored before
		// launch so the app starts signed in, and ipadioHome must be on top within 20 s or the
		// call fails.
		setUp();
		signIn();
		launch();
		return until(com.torsavex.ipadio.ipadioHome.class, 20000);
	}

	/** Starts the manifest's launcher activity, as the phone's launcher does. */
	public static Activity launch() {
		Application app = RuntimeEnvironment.getApplication();
		// getLaunchIntentForPackage resolves the manifest's MAIN/LAUNCHER activity, and show reads
		// the class from that intent's component.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return show(intent);
	}

	/** Brings up the activity an intent names, pausing the one below it. */
	@SuppressWarnings("unchecked")
	public static Activity show(Intent intent) {
		try {
			// The class is loaded by name from the intent's component, so only explicit intents
			// naming a class on the classpath work; any other intent throws.
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			Activity top = current();
			// The old top is paused and stopped unless it is already finishing, in which case
			// current destroys it instead.
			if (top != null && !top.isFinishing()) stack.get(stack.size() - 1).pause().stop();
			// setup runs create, start, postCreate, resume and visible, so the new activity is
			// drawn and can take input when show returns.
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
			stack.add(c);
			return c.get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** The activity on top, finished ones being destroyed and taken off the stack. */
	public static Activity current() {
		// Walks from the top down. A finishing activity is removed and its remaining lifecycle is
		// run; if it was on top, the activity now under it is restarted and resumed.
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.get(i);
			if (c.get().isFinishing()) {
				stack.remove(i);
				// The check keeps destroy from running a second time on an activity already
				// destroyed.
				if (!c.get().isDestroyed()) c.pause().stop().destroy();
				// Example: with [A, B] and B finishing, B is removed at i = 1 and the size becomes
				// 1 = i, so A is restarted; if A is finishing too, it is removed at i = 0 with
				// nothing resumed.
				if (i == stack.size() && i > 0 && !stack.get(i - 1).get().isFinishing()) stack.get(i - 1).restart().resume();
			}
		}
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Presses Back on the top activity. */
	public static Activity back() {
		// This needs an activity on top, and the 300 ms run lets the press take effect and the
		// activity below resume.
		current().onBackPressed();
		return run(300);
	}

	/**
	 * Runs the phone for about ms milliseconds: the main looper, the activities and services the
	 * app starts. Returns the activity on top.
	 */
	public static Activity run(long ms) {
		// At least one step is taken even when ms ≤ 0, because the time is checked after the step.
		long end = System.currentTimeMillis() + ms;
		do {
			step();
			sleep(20);
		} while (System.currentTimeMillis() < end);
		return current();
	}

	/** Runs the phone until the condition holds; fails after ms milliseconds. */
	public static void until(BooleanSupplier condition, long ms) {
		// The condition is checked after each step and before the deadline, so a condition true at
		// once returns without sleeping; a timeout throws AssertionError naming the top activity.
		long end = System.currentTimeMillis() + ms;
		while (true) {
			step();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + ms + " ms on " + current());
			sleep(20);
		}
	}

	/** Runs the phone until an activity of the class is on top, and returns it. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T until(Class<T> cls, long ms) {
		// current is read again after the condition, and with no step in between it returns the
		// same activity.
		until(() -> cls.isInstance(current()), ms);
		return (T) current();
	}

	/** One turn of the system: the looper's due work, then what the app asked to start. */
	public static void step() {
		// Due looper work runs first, so the services and activities it asks for start in this
		// same turn.
		shadowOf(Looper.getMainLooper()).idle();
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		// The first serviceTurn removes services that stopped themselves, so starting one again
		// builds a new instance; the second lists the services just started as running.
		serviceTurn();
		while ((intent = shadowOf(app).getNextStartedService()) != null) startService(intent);
		serviceTurn();
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			// Only intents for this package become activities; any other intent, including one
			// with no component, goes to outside.
			if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName()))
				show(intent);
			else outside.add(intent);
		}
		// Removes activities that finished during this turn and resumes the one below them.
		current();
	}

	/** Intents for other apps (dialler, share, market, camera), kept for the tests to read. */
	public static final List<Intent> outside = new ArrayList<>();

	/** The running services: one instance each, as on a phone, until it stops itself. */
	static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

	/**
	 * Reuses the one controller for the named class or builds and creates a new one, then delivers
	 * the intent with a new start id, as the system's onStartCommand calls do.
	 */
	@SuppressWarnings("unchecked")
	static void startService(Intent intent) {
		try {
			ServiceController<? extends Service> c = services.get(intent.getComponent().getClassName());
			if (c == null) {
				c = Robolectric.buildService((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent).create();
				services.put(intent.getComponent().getClassName(), c);
			}
			c.withIntent(intent).startCommand(0, ++startId);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Counts start commands across all services and tests in the JVM; setUp does not reset it, so
	 * ids only grow, the first being 1.
	 */
	static int startId;

	/** Destroys the services that stopped themselves and tells the ActivityManager which still run. */
	static void serviceTurn() {
		// A service that called stopSelf is destroyed and removed through the iterator, so the map
		// is not changed under the loop.
		List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
		for (Iterator<ServiceController<? extends Service>> i = services.values().iterator(); i.hasNext();) {
			ServiceController<? extends Service> c = i.next();
			if (shadowOf(c.get()).isStoppedBySelf()) {
				c.destroy();
				i.remove();
			} else {
				ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
				// Each remaining service is listed by its component, so app code that asks
				// ActivityManager for running services finds it.
				info.service = new ComponentName(c.get(), c.get().getClass());
				running.add(info);
			}
		}
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
	}

	/** The texts a screen shows, in layout order. */
	public static List<String> texts(View v) {
		// Walks depth first in child order. A hidden or gone view drops its whole subtree, and
		// TextView subclasses such as buttons and edit fields count too.
		List<String> out = new ArrayList<>();
		if (v.getVisibility() != View.VISIBLE) return out;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	/** An API call as the app makes it: a form POST; returns the answer's body. */
	public static String post(String path, String... pairs) throws Exception {
		StringBuilder body = new StringBuilder();
		// pairs alternate name and value, with an even count, and only the values are URL-encoded;
		// for example ("x", "1", "y", "a b") gives x=1&y=a+b.
		for (int i = 0; i < pairs.length; i += 2)
			body.append(i > 0 ? "&" : "").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		// Writing to the output stream makes HttpURLConnection send a POST, and getInputStream
		// throws IOException for an error status, so a failed call ends as an exception.
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream os = c.getOutputStream()) {
			os.write(body.toString().getBytes("UTF-8"));
		}
		return ipadioApp.convertStreamToString(c.getInputStream());
	}

	/** An API GET; returns the answer's body. */
	public static String get(String path) throws Exception {
		// Read with the app's convertStreamToString, as post does.
		return ipadioApp.convertStreamToString(new URL(base + path).openStream());
	}

	/**
	 * The interrupt flag is restored rather than thrown, so later sleeps return at once while run
	 * and until still stop by their clocks.
	 */
	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
