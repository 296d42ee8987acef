package com.example.vaadingraphviz;

import static com.example.vaadingraphviz.VaadinGraphVizApplicationTest.click;
import static com.example.vaadingraphviz.VaadinGraphVizApplicationTest.pointIn;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vaadin.terminal.ExternalResource;
import com.vaadin.ui.addon.usemapimage.UsemapImage;

import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class GoogleChartUtilsTest {

	private static final String GRAPH = "digraph{CHAIR->LAMP;LAMP->DESK}";

	@BeforeClass
	public static void startChartServer() throws Exception {
		// Reuses the application test's setup so this class also runs on its own.
		VaadinGraphVizApplicationTest.startChartServer();
	}

	// the titles of the areas that the clicks at the points hit
	private static List<String> titlesAt(UsemapImage map, int[]... points) {
		final List<String> titles = new ArrayList<String>();
		// A click outside every area adds nothing, so the list can be shorter than the points
		// given.
		map.addListener((UsemapImage.AreaClickEvent event) -> titles.add(event.getTitle()));
		for (int[] point : points) {
			click(map, point);
		}
		return titles;
	}

	@Test
	public void pngResourceIsTheConfiguredServersPicture() throws Exception {
		ExternalResource png = GoogleChartUtils.getPNGResource(GRAPH);
		assertEquals("image/png", png.getMIMEType());
		URI url = new URI(png.getURL());
		assertEquals("localhost", url.getHost());
		assertEquals(Integer.getInteger("chart.port").intValue(), url.getPort());
		// The dot text appears URL-encoded: braces become %7B and %7D and '>' becomes %3E, while
		// ';' and '-' stay as they are.
		assertTrue(png.getURL(), png.getURL().contains("&chl=digraph%7BCHAIR-%3ELAMP;LAMP-%3EDESK%7D&"));

		// the server draws it
		URLConnection connection = url.toURL().openConnection();
		assertEquals("image/png", connection.getContentType());
		try (InputStream in = connection.getInputStream()) {
			assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(in.readAllBytes(), 4));
		}
	}

	@Test
	public void imageMapHasAnAreaForEachNode() throws Exception {
		String json = GoogleChartUtils.getGoogleChartJSON(GRAPH);
		UsemapImage map = GoogleChartUtils.DotGraphToImageMap(GRAPH, GoogleChartUtils.getPNGResource(GRAPH));
		// The point (1,1) is on the blank corner, so it adds no title and exactly three names are
		// expected.
		assertEquals(Arrays.asList("CHAIR", "LAMP", "DESK"),
				titlesAt(map, pointIn(json, "CHAIR"), pointIn(json, "LAMP"), pointIn(json, "DESK"), new int[] { 1, 1 }));
	}

	@Test
	public void rejectedGraphFallsBackToTheSampleAreas() throws Exception {
		// The server answers 400 for the unclosed graph, so the map should hold the sample areas
		// instead. The two points lie in that sample's CHAIR and LAMP.
		UsemapImage map = GoogleChartUtils.DotGraphToImageMap("digraph{", GoogleChartUtils.getPNGResource("digraph{"));
		// CHAIR and LAMP of the sample areas
		assertEquals(Arrays.asList("CHAIR", "LAMP"), titlesAt(map, new int[] { 75, 29 }, new int[] { 539, 29 }));
	}
}
