/*
 * Stand-in for the ImageChart component of the Vaadin Visualizations add-on: a Google image chart
 * drawn from its options. It shows, as an Embedded image, the PNG that the chart server named by the
 * settings chart.scheme, chart.host and chart.port (by default the Google Chart API) returns for them.
 */
package org.vaadin.vaadinvisualizations;

import com.vaadin.terminal.ExternalResource;
import com.vaadin.ui.Embedded;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * A Google image chart of the options set so far.
 */
@SuppressWarnings("serial")
public class ImageChart extends Embedded {

	private static final long serialVersionUID = 3316547196472095128L;

	// the chart query: the options in the order they were set
	private String query = "";

	/**
	 * Sets a chart option, such as "cht" or "chl", and shows the chart of all options set so far.
	 * 
	 * @param name option name
	 * @param value option value
	 */
	public void setOption(String name, String value) {
		query += (query.isEmpty() ? "" : "&") + name + "=" + value;
		try {
			setSource(new ExternalResource(new URI(System.getProperty("chart.scheme", "https"), null,
					System.getProperty("chart.host", "chart.googleapis.com"), Integer.getInteger("chart.port", -1), "/chart",
					query, null).toASCIIString(), "image/png"));
		}
		catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
