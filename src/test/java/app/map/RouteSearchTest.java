/*
 * Runs route searches against a local HTTP server that records each raw query and answers with a
 * status and body the test can change. It then checks the tables and error codes delivered to
 * script callbacks. The stub LicenseChecker refuses every feature, so most tests skip searchRoutes
 * and use reflection to call the private buildRequestParams and then
 * RouteSearchTask.executeRequest. Callbacks land in blocking queues, and await idles the main
 * looper until one arrives, because results are posted there from another thread.
 */
package app.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.konylabs.vm.Function;
import com.konylabs.vm.LuaError;
import com.konylabs.vm.LuaTable;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RouteSearchTest {

	/**
	 * One route with two legs, the second leg having no steps; assertRoutes expects 2
	 * polylinePoints from its overview polyline.
	 */
	private static final String ROUTE = "{\"status\":\"OK\",\"routes\":[{\"copyrights\":\"c\","
			+ "\"overview_polyline\":{\"points\":\"_p~iF~ps|U_ulLnnqC\"},\"legs\":["
			+ "{\"start_location\":{\"lat\":12.5,\"lng\":77.1},\"end_location\":{\"lat\":13,\"lng\":77.5},"
			+ "\"distance\":{\"value\":1000},\"duration\":{\"value\":60},\"steps\":[{\"html_instructions\":\"Go\","
			+ "\"travel_mode\":\"DRIVING\",\"polyline\":{\"points\":\"abc\"}}]},"
			+ "{\"start_location\":{\"lat\":13,\"lng\":77.5},\"end_location\":{\"lat\":14,\"lng\":78},"
			+ "\"distance\":{\"value\":500},\"duration\":{\"value\":30},\"steps\":[]}]}]}";

	private HttpServer server;
	private final List<String> queries = new CopyOnWriteArrayList<String>();
	/**
	 * The server reads status and body on every request, so a test changes them between searches
	 * to set the next answer.
	 */
	private int status = 200;
	private String body = ROUTE;
	private final BlockingQueue<Object[]> successes = new LinkedBlockingQueue<Object[]>();
	private final BlockingQueue<Object[]> errors = new LinkedBlockingQueue<Object[]>();
	/**
	 * Records the thread each callback ran on, so a test can check delivery on the main looper.
	 */
	private final List<Thread> callbackThreads = new CopyOnWriteArrayList<Thread>();

	@Before
	public void startService() throws Exception {
		// Port 0 picks a free port, and searchTable reads the real one back from
		// server.getAddress().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/directions", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				// The raw query keeps its percent-encoding, so assertRoutes can match %2C for a
				// comma and %7C for '|'.
				queries.add(exchange.getRequestURI().getRawQuery());
				byte[] bytes = body.getBytes("UTF-8");
				exchange.sendResponseHeaders(status, bytes.length);
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
		server.start();
	}

	@After
	public void stopService() {
		server.stop(0);
		// FeatureFlags is static, so leaving it true would send later tests through
		// HttpTaskManager.
		FeatureFlags.useHttpTaskManager = false;
	}

	/**
	 * Success and error callbacks are recorded the same way: the thread they ran on and their
	 * arguments.
	 */
	private Function recorder(final BlockingQueue<Object[]> into) {
		return new Function() {
			public void execute(Object[] args) {
				callbackThreads.add(Thread.currentThread());
				into.add(args);
			}
		};
	}

	private static LuaTable location(double lat, double lon) {
		LuaTable table = new LuaTable();
		table.setTable("lat", lat);
		table.setTable("lon", lon);
		return table;
	}

	/**
	 * A complete search with origin, destination, two waypoints in list order and a walking mode,
	 * aimed at the local server; tests remove or add keys to vary it.
	 */
	private LuaTable searchTable() {
		LuaTable table = new LuaTable();
		table.setTable("directionServiceUrl",
				"http://127.0.0.1:" + server.getAddress().getPort() + "/directions");
		table.setTable("origin", location(12.5, 77.1));
		table.setTable("destination", location(14.0, 78.0));
		LuaTable waypoints = new LuaTable();
		waypoints.list.add(location(13.0, 77.5));
		waypoints.list.add(location(13.5, 77.8));
		table.setTable("waypoints", waypoints);
		table.setTable("transportMode", "walking");
		return table;
	}

	/** Runs the search as searchRoutes does once the licence is granted. */
	private void searchBehindLicence(LuaTable table) throws Exception {
		Method build = MapUtils.class.getDeclaredMethod("buildRequestParams", LuaTable.class, Function.class);
		build.setAccessible(true);
		// buildRequestParams is static, hence the null target. A null result means it rejected the
		// table, and it is expected to have already reported through the error Function, so no
		// request is made.
		Hashtable params = (Hashtable) build.invoke(null, table, recorder(errors));
		if (params == null)
			return;
		// RouteSearchTask is nested in MapUtils and is reached by its binary name through its
		// public three-argument constructor.
		Constructor<?> constructor = Class.forName("app.map.MapUtils$RouteSearchTask")
				.getConstructor(Hashtable.class, Function.class, Function.class);
		Object task = constructor.newInstance(params, recorder(successes), recorder(errors));
		task.getClass().getMethod("executeRequest").invoke(task);
	}

	/** Waits for a callback, letting the main looper run the posted ones. */
	private static Object[] await(BlockingQueue<Object[]> queue) throws InterruptedException {
		// Up to 500 rounds of idling plus a 10 ms poll, about 5 seconds in all; a callback posted
		// to the main looper runs only when this loop idles it.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Object[] args = queue.poll(10, TimeUnit.MILLISECONDS);
			if (args != null)
				return args;
		}
		throw new AssertionError("no callback");
	}

	private void assertRoutes(Object[] args) {
		// Looks only at the first recorded request; each test that uses assertRoutes makes a
		// single search on a fresh test instance.
		String query = queries.get(0);
		assertTrue(query, query.contains("origin=12.5%2C77.1"));
		assertTrue(query, query.contains("destination=14.0%2C78.0"));
		assertTrue(query, query.contains("waypoints=13.0%2C77.5%7C13.5%2C77.8"));
		assertTrue(query, query.contains("mode=walking"));

		LuaTable routes = (LuaTable) args[0];
		assertEquals(1, routes.size());
		LuaTable route = (LuaTable) routes.list.get(0);
		LuaTable legs = (LuaTable) route.getTable("legs");
		assertEquals(2, legs.size());
		LuaTable steps = (LuaTable) ((LuaTable) legs.list.get(0)).getTable("steps");
		assertEquals("Go", ((LuaTable) steps.list.get(0)).getTable("instruction"));
		assertEquals(2, ((LuaTable) route.getTable("polylinePoints")).size());
		// Both are summed over the two legs: 1000 + 500 and 60 + 30.
		assertEquals(1500.0, route.getTable("distance"));
		assertEquals(90.0, route.getTable("duration"));
		// Locations are expected as strings as they appear in the JSON, so 78 has no decimal
		// point.
		assertEquals("12.5", ((LuaTable) route.getTable("startLocation")).getTable("lat"));
		assertEquals("78", ((LuaTable) route.getTable("endLocation")).getTable("lon"));
	}

	@Test
	public void searchesRoutesOnTheWorkerThread() throws Exception {
		LuaTable table = searchTable();
		table.setTable("departureTime", 1767225600.0);
		searchBehindLicence(table);
		assertRoutes(await(successes));
		// The double passed in is expected in the query as a whole number, without the .0, and
		// followed by another parameter.
		assertTrue(queries.get(0), queries.get(0).contains("departure_time=1767225600&"));
		// Even without HttpTaskManager, the success callback is expected on the main looper's
		// thread.
		assertEquals(Looper.getMainLooper().getThread(), callbackThreads.get(0));
	}

	@Test
	public void searchesRoutesThroughHttpTaskManager() throws Exception {
		// Same search, but RouteSearchTask is expected to go through HttpTaskManager; stopService
		// resets the flag.
		FeatureFlags.useHttpTaskManager = true;
		searchBehindLicence(searchTable());
		assertRoutes(await(successes));
	}

	@Test
	public void unlicensedSearchReportsNetworkFailure() throws Exception {
		// Through the public entry point the stub LicenseChecker refuses, so error 3.0 is expected
		// and the server must see no request.
		MapUtils.searchRoutes(new Object[] { searchTable(), recorder(successes), recorder(errors) });
		assertArrayEquals(new Object[] { 3.0, "ROUTE_SEARCH_NETWORK_FAILURE" }, await(errors));
		assertTrue(queries.isEmpty());

		try {
			// Fewer than two arguments, or a first argument that is not a table, must throw
			// LuaError at the call instead of calling back.
			MapUtils.searchRoutes(new Object[] { searchTable() });
			fail("one argument must throw");
		} catch (LuaError expected) {
		}
		try {
			MapUtils.searchRoutes(new Object[] { "table", recorder(successes) });
			fail("a non-table must throw");
		} catch (LuaError expected) {
		}
	}

	@Test
	public void reportsEachFailureWithItsCode() throws Exception {
		LuaTable noOrigin = searchTable();
		// Without an origin, buildRequestParams fails before any request: error code 0.0, and the
		// server sees nothing.
		noOrigin.map.remove("origin");
		searchBehindLicence(noOrigin);
		assertEquals(0.0, await(errors)[0]);
		assertTrue(queries.isEmpty());

		status = 404;
		searchBehindLicence(searchTable());
		// A 404 is expected as code 4.0 with "Request Failed" on the direct path; through
		// HttpTaskManager only the code is checked.
		assertArrayEquals(new Object[] { 4.0, "Request Failed" }, await(errors));

		FeatureFlags.useHttpTaskManager = true;
		searchBehindLicence(searchTable());
		assertEquals(4.0, await(errors)[0]);
		FeatureFlags.useHttpTaskManager = false;

		status = 200;
		body = "{\"status\":\"NOT_FOUND\",\"error_message\":\"no such place\"}";
		searchBehindLicence(searchTable());
		// A 200 reply whose JSON status is not OK is expected as code 1.0 with the service's
		// error_message.
		assertArrayEquals(new Object[] { 1.0, "no such place" }, await(errors));

		body = "{\"status\":\"ZERO_RESULTS\"}";
		searchBehindLicence(searchTable());
		// ZERO_RESULTS counts as success, with an empty Vector as the route list.
		assertEquals(new Vector(), await(successes)[0]);

		body = "not json";
		searchBehindLicence(searchTable());
		// A body that is not JSON is expected as code 4.0, and no success may be left queued after
		// it.
		assertEquals(4.0, await(errors)[0]);
		assertNull(successes.poll());
	}
}
