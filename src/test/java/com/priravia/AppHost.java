/*
 * Drives the app under Robolectric in place of the Android host. The constructor points HTTP at
 * the stub server through the proxy properties, fixes MediaPlayer durations, and binds the real
 * PlayerService. settle is the central loop: it idles the main looper, delivers queued service
 * starts, and answers new TextToSpeech instances until things stay quiet. advance, hold/release
 * and the UI helpers all end in settle. Service controllers are created on first use and kept by
 * class name, so every start of one service reaches the same instance until close destroys them
 * all.
 */
package com.priravia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priravia.player.PlayerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import stubs.server.Server;

/**
 * Does the host's part for the app under Robolectric, and no more: the replacement server is
 * reached through the JVM's proxy setting, started services get their intents (an IntentService
 * on the calling thread, others through onStartCommand), PlayerService is bound for real,
 * MediaPlayer and TextToSpeech get what their shadows need, and the main looper runs.
 */
public class AppHost {
	public final Application app = RuntimeEnvironment.getApplication();
	public final ShadowApplication shadowApp = shadowOf(app);
	public ActivityController<StartActivity> controller;
	/**
	 * Keyed by service class name; PlayerService is put in at construction and others are added by
	 * controllerFor.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	/**
	 * TextToSpeech instances that have already been told they are ready, so each gets onInit only
	 * once.
	 */
	private final Set<TextToSpeech> initialised = new HashSet<TextToSpeech>();
	private final Set<String> held = new HashSet<String>();
	/**
	 * One list shared by all held service types, in start order.
	 */
	private final List<Intent> heldIntents = new ArrayList<Intent>();
	/**
	 * Start ids handed to onStartCommand count up from 1 for the whole host.
	 */
	private int startId;

	/** Starts the replacement server on a free port, and the bound PlayerService. */
	public AppHost() throws Exception {
		this(true);
	}

	public AppHost(boolean serverUp) throws Exception {
		// The server dates its data by the wall clock: the app's clock starts there too.
		SystemClock.setCurrentTimeMillis(new Date().getTime());
		System.setProperty("http.proxyHost", "127.0.0.1");
		// Server.start(0) returns the port it bound, and plain-HTTP requests then go to that port
		// through the proxy.
		System.setProperty("http.proxyPort", String.valueOf(Server.start(0)));
		if (!serverUp) {
			// The proxy properties stay set, so requests still go to the now-closed port and fail.
			Server.stop();
		}
		// Every data source reports a 60 000 ms duration.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60 * 1000, 0));
		ServiceController<PlayerService> player = Robolectric.buildService(PlayerService.class).create();
		services.put(PlayerService.class.getName(), player);
		// Binding to PlayerService returns this controller's binder, so the activity and
		// service(PlayerService.class) share one instance.
		shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class),
				player.get().onBind(new Intent(app, PlayerService.class)));
	}

	/** Restarts the replacement server on its port, serving its data with that text replaced. */
	public void serveDataWith(String text, String replacement) throws IOException {
		File data = File.createTempFile("server-data", ".json");
		data.deleteOnExit();
		// The path is relative to the working directory; every occurrence of text is replaced, not
		// only the first.
		Files.write(data.toPath(), new String(Files.readAllBytes(Paths.get("stubs/data/server-data.json")), StandardCharsets.UTF_8)
				.replace(text, replacement).getBytes(StandardCharsets.UTF_8));
		// Restarting on the same port keeps the proxy setting valid.
		Server.start(Server.getPort(), data.getPath());
	}

	public StartActivity launch() {
		// setup runs the activity through create, start, resume and visible.
		controller = Robolectric.buildActivity(StartActivity.class).setup();
		settle();
		return controller.get();
	}

	public StartActivity activity() {
		return controller.get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> c = services.get(type.getName());
		return c == null ? null : (T) c.get();
	}

	/**
	 * Runs the main looper, the started services and the work they start on other threads, until
	 * nothing is left to do for a little while.
	 */
	public void settle() {
		int quiet = 0;
		// The loop stops after five quiet rounds in a row, about 200 ms of sleeping, or after 20 s
		// whatever the state.
		long end = System.currentTimeMillis() + 20 * 1000;
		while (quiet < 5 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			// The non-short-circuit | makes initSpeech run even in rounds where services ran.
			boolean busy = runStartedServices() | initSpeech();
			// Any work resets the count, so one busy round needs five more quiet ones.
			if (busy) {
				quiet = 0;
			} else {
				quiet++;
				// Gives work started on other threads time to post back to the main looper.
				sleep(40);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the clock run on, firing what was posted for later, then settles. */
	public void advance(long millis) {
		// idleFor moves the looper's clock forward, running delayed messages that come due on the
		// way.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		settle();
	}

	/** Keeps the intents started for this service undelivered, as if it had not got to them yet. */
	public void hold(Class<? extends Service> type) {
		held.add(type.getName());
	}

	/** Delivers what hold kept back for this service, then settles. */
	public void release(Class<? extends Service> type) {
		held.remove(type.getName());
		// A copy is taken because startService queues the intents again; intents for services
		// still held are kept back again by runStartedServices.
		List<Intent> kept = new ArrayList<Intent>(heldIntents);
		heldIntents.clear();
		for (Intent intent : kept) {
			app.startService(intent);
		}
		settle();
	}

	/**
	 * Clicks the start menu's wanted button, opening the menu first if it is closed; after each
	 * click the clock runs on wait ms.
	 */
	public void menu(Predicate<View> wanted, long wait) {
		View menu = activity().findViewById(R.id.startMenuContainer);
		// When the wanted button is not in the menu's tree, the menu is taken to be closed and the
		// start button opens it.
		if (find(menu, wanted) == null) {
			tap(menu.findViewById(R.id.start_button), wait);
		}
		tap(find(menu, wanted), wait);
	}

	private void tap(View v, long wait) {
		// The test fails here if the view has no click listener.
		assertTrue(v.performClick());
		settle();
		if (wait > 0) {
			advance(wait);
		}
	}

	/** The first view in root's tree (root first, then depth first) that is wanted, or null. */
	public static View find(View root, Predicate<View> wanted) {
		if (wanted.test(root)) {
			return root;
		}
		// A view that is not a ViewGroup ends the loop at once, so leaves are only tested
		// themselves.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = find(((ViewGroup) root).getChildAt(i), wanted);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public static <T extends View> T find(View root, Class<T> type) {
		// A null result passes through cast unchanged.
		return type.cast(find(root, type::isInstance));
	}

	/** A TextView showing exactly this text. */
	public static Predicate<View> showing(String text) {
		// contentEquals compares the whole CharSequence, so a styled text matches too.
		return v -> v instanceof TextView && text.contentEquals(((TextView) v).getText());
	}

	private boolean runStartedServices() {
		boolean ran = false;
		Intent intent;
		// Drains the queue of started services, including starts that the services make while it
		// runs.
		while ((intent = shadowApp.getNextStartedService()) != null) {
			ServiceController<? extends Service> c = controllerFor(intent);
			Service service = c.get();
			// The controller is built before this check, so a held service is still created once.
			if (held.contains(service.getClass().getName())) {
				heldIntents.add(intent);
				continue;
			}
			ran = true;
			if (service instanceof IntentService) {
				handleIntent((IntentService) service, intent);
			} else {
				// Flags are 0 and each call gets a fresh start id.
				service.onStartCommand(intent, 0, ++startId);
			}
			// Idles after each delivery so its main-thread results land before the next intent.
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ran;
	}

	private ServiceController<? extends Service> controllerFor(Intent intent) {
		ComponentName component = intent.getComponent();
		if (component == null) {
			// An intent with no component is resolved through the package manager, as the system
			// would do for an implicit start.
			ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
			component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
		}
		ServiceController<? extends Service> c = services.get(component.getClassName());
		if (c == null) {
			try {
				c = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class)).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(component.getClassName(), c);
		}
		return c;
	}

	private static void handleIntent(IntentService service, Intent intent) {
		try {
			// onHandleIntent is protected, so it is called through reflection, on the calling
			// thread instead of the service's worker thread.
			Method m = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
			m.setAccessible(true);
			m.invoke(service, intent);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Robolectric's TextToSpeech waits for its engine: tell each new one that it is ready. */
	private boolean initSpeech() {
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// Only the most recent instance is looked at, and the set's add fails for one already
		// answered.
		if (tts == null || !initialised.add(tts)) {
			return false;
		}
		TextToSpeech.OnInitListener listener = shadowOf(tts).getOnInitListener();
		if (listener != null) {
			listener.onInit(TextToSpeech.SUCCESS);
		}
		return true;
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public void close() {
		// Services give back what they hold (OpenHelperManager shares one database helper while
		// any holder is left), so the next test starts on its own database.
		for (ServiceController<? extends Service> c : services.values()) {
			// Every service built in this host is destroyed, PlayerService included.
			c.destroy();
		}
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		// Called even if the server was already stopped by the constructor.
		Server.stop();
	}
}
