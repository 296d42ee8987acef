package com.example.vaadingraphviz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import chartapi.ChartServer;
import com.google.appengine.repackaged.org.json.JSONArray;
import com.google.appengine.repackaged.org.json.JSONObject;
import com.vaadin.terminal.ExternalResource;
import com.vaadin.ui.AbsoluteLayout;
import com.vaadin.ui.Component;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.Window;
import com.vaadin.ui.addon.usemapimage.UsemapImage;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;
import org.vaadin.vaadinvisualizations.ImageChart;

public class VaadinGraphVizApplicationTest {

	/**
	 * Starts the chart server stand-in on a free port and points the chart settings at it.
	 */
	@BeforeClass
	public static void startChartServer() throws Exception {
		System.setProperty("chart.scheme", "http");
		System.setProperty("chart.host", "localhost");
		// Port 0 lets the system choose, so the real port is read back from the bound address. The
		// properties must be set before any chart URL is built.
		System.setProperty("chart.port", "" + ChartServer.start(0).getAddress().getPort());
	}

	/**
	 * Starts the application as the servlet does and gives the chart component of each sub-window by caption.
	 */
	static Map<String, Component> startApplication(VaadinGraphVizApplication application) throws Exception {
		application.start(new URL("http://localhost:8080/"), new Properties(), null);
		Map<String, Component> charts = new HashMap<String, Component>();
		for (Window subWindow : application.getMainWindow().getChildWindows()) {
			// The first component of each sub-window is taken as its chart. Sub-windows that share
			// a caption would overwrite each other.
			charts.put(subWindow.getCaption(), subWindow.getComponentIterator().next());
		}
		return charts;
	}

	/**
	 * Gives a point inside the named area of the chart server's JSON: the mean of its corners.
	 */
	static int[] pointIn(String json, String name) throws Exception {
		JSONArray areas = new JSONObject(json).getJSONArray("chartshape");
		for (int i = 0; i < areas.length(); i++) {
			JSONArray coords = areas.getJSONObject(i).getJSONArray("coords");
			if (areas.getJSONObject(i).getString("name").equals(name)) {
				int x = 0, y = 0;
				for (int j = 0; j < coords.length(); j += 2) {
					x += coords.getInt(j);
					y += coords.getInt(j + 1);
				}
				// coords holds x,y pairs, so length/2 is the corner count. For the rectangle
				// 10,20,30,40 the sums 40 and 60 give the point (20,30). Integer division
				// truncates, and the mean is sure to lie inside only for convex areas.
				return new int[] { 2 * x / coords.length(), 2 * y / coords.length() };
			}
		}
		throw new AssertionError("no area " + name + " in " + json);
	}

	/**
	 * Sends a left click at the point to the image map, as the browser sends it.
	 */
	static void click(UsemapImage map, int[] point) {
		Map<String, Object> variables = new HashMap<String, Object>();
		// The fields follow Vaadin's serialized mouse details. The button comes first, and the x
		// and y relative to the image come last; the area lookup reads those.
		variables.put("click", Collections.singletonMap("mouseDetails", "1,0,0,false,false,false,false,8," + point[0] + "," + point[1]));
		map.changeVariables(map, variables);
	}

	@Test
	public void initShowsTheGraphThreeWays() throws Exception {
		VaadinGraphVizApplication application = new VaadinGraphVizApplication();
		Map<String, Component> charts = startApplication(application);

		assertEquals("GraphViz Demo", application.getMainWindow().getCaption());
		assertEquals("graphviz", application.getTheme());
		assertTrue(application.getMainWindow().getContent() instanceof AbsoluteLayout);
		assertEquals(3, charts.size());
		assertTrue(charts.get("Google PNG GraphViz Graph") instanceof Embedded);
		assertTrue(charts.get("UsemapImage GraphViz Graph") instanceof UsemapImage);

		// the Vaadin Visualizations chart asks the configured server for the sample graph's PNG
		URI chart = new URI(((ExternalResource) ((ImageChart) charts.get("Vaadin Visualization GraphViz Graph")).getSource()).getURL());
		assertEquals(Integer.getInteger("chart.port").intValue(), chart.getPort());
		assertEquals("cht=gv:dot&chl=" + VaadinGraphVizApplication.getSampleDotGraphText() + "&chof=png", chart.getQuery());
	}

	@Test
	public void areaClickReachesTheApplicationsListener() throws Exception {
		UsemapImage map = (UsemapImage) startApplication(new VaadinGraphVizApplication()).get("UsemapImage GraphViz Graph");
		int[] chair = pointIn(GoogleChartUtils.getGoogleChartJSON(VaadinGraphVizApplication.getSampleDotGraphText()), "CHAIR");

		// a click inside CHAIR, then one on the blank corner
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush sends each println to the buffer at once. The finally restores the console
		// even when a click throws.
		System.setOut(new PrintStream(printed, true));
		try {
			click(map, chair);
			click(map, new int[] { 1, 1 });
		}
		finally {
			System.setOut(console);
		}
		String[] lines = printed.toString().split("\n");
		// There must be exactly one line, because the click on the blank corner must reach no
		// listener. If nothing is printed, split still gives one empty line, which the startsWith
		// check rejects.
		assertEquals(1, lines.length);
		assertTrue(lines[0], lines[0].startsWith("mouse=left; x=" + chair[0] + "; y=" + chair[1] + "; coords=["));
		assertTrue(lines[0], lines[0].endsWith("]; title=CHAIR"));
	}
}
