/*
 * Stand-in for the UsemapImage Vaadin add-on: an image with an HTML image map whose area clicks
 * reach the server. It needs no widgetset of its own: the image is an Embedded, and each click on it
 * is matched here against the <area> elements of the map, as a browser matches them.
 */
package com.vaadin.ui.addon.usemapimage;

import com.vaadin.event.MouseEvents.ClickEvent;
import com.vaadin.event.MouseEvents.ClickListener;
import com.vaadin.terminal.Resource;
import com.vaadin.ui.Component;
import com.vaadin.ui.Embedded;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An image whose map areas can be clicked.
 */
@SuppressWarnings("serial")
public class UsemapImage extends Embedded {

	private static final long serialVersionUID = -6018735212305483207L;

	// an <area> element of the map, and one of its attributes
	private static final Pattern AREA = Pattern.compile("<area\\s([^>]*)>", Pattern.CASE_INSENSITIVE);
	private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*['\"]([^'\"]*)['\"]");

	// the attributes of each area, in the order of the map
	private final List<Map<String, String>> areas = new ArrayList<Map<String, String>>();

	private final List<AreaClickListener> listeners = new ArrayList<AreaClickListener>();

	/**
	 * Creates an image map that tells its listeners of clicks on its areas.
	 */
	public UsemapImage() {
		addListener(new ClickListener() {
			private static final long serialVersionUID = -1622418290318716539L;

			public void click(ClickEvent event) {
				areaClick(event);
			}
		});
	}

	/**
	 * Shows the image with the given image map.
	 * 
	 * @param image the image
	 * @param mapHtml HTML of a map element with its area elements
	 */
	public void setUsemapImage(Resource image, String mapHtml) {
		setSource(image);
		areas.clear();
		Matcher area = AREA.matcher(mapHtml);
		while (area.find()) {
			Map<String, String> attributes = new HashMap<String, String>();
			Matcher attribute = ATTRIBUTE.matcher(area.group(1));
			while (attribute.find()) {
				attributes.put(attribute.group(1).toLowerCase(), attribute.group(2));
			}
			areas.add(attributes);
		}
	}

	/**
	 * Adds a listener for clicks on the areas of the map.
	 * 
	 * @param listener the listener
	 */
	public void addListener(AreaClickListener listener) {
		listeners.add(listener);
	}

	// tells the listeners of the first area that holds the click
	private void areaClick(ClickEvent click) {
		for (Map<String, String> area : areas) {
			String[] values = area.get("coords").split(",");
			int[] coords = new int[values.length];
			for (int i = 0; i < values.length; i++) {
				coords[i] = Integer.parseInt(values[i].trim());
			}
			if (contains(area.get("shape"), coords, click.getRelativeX(), click.getRelativeY())) {
				AreaClickEvent event = new AreaClickEvent(this, area.get("title"), area.get("coords"), click.getButtonName(),
						click.getRelativeX(), click.getRelativeY());
				for (AreaClickListener listener : listeners) {
					listener.onClick(event);
				}
				return;
			}
		}
	}

	// whether the point lies in the rectangle (x1,y1,x2,y2) or in the polygon (x1,y1,x2,y2,...)
	private static boolean contains(String shape, int[] c, int x, int y) {
		if ("rect".equalsIgnoreCase(shape)) {
			return x >= c[0] && x <= c[2] && y >= c[1] && y <= c[3];
		}
		// even-odd rule: count the edges that a ray to the right crosses
		boolean inside = false;
		for (int i = 0, j = c.length - 2; i + 1 < c.length; j = i, i += 2) {
			if ((c[i + 1] > y) != (c[j + 1] > y) && x < c[i] + (double) (c[j] - c[i]) * (y - c[i + 1]) / (c[j + 1] - c[i + 1])) {
				inside = !inside;
			}
		}
		return inside;
	}

	/**
	 * Listens for clicks on the areas of the map.
	 */
	public interface AreaClickListener extends Serializable {

		/**
		 * Called when an area is clicked.
		 * 
		 * @param event the click
		 */
		public void onClick(AreaClickEvent event);
	}

	/**
	 * A click on an area of the map.
	 */
	public static class AreaClickEvent extends Component.Event {

		private static final long serialVersionUID = 4710233620493271158L;

		private final String title;
		private final String coords;
		private final String mouseButton;
		private final int x;
		private final int y;

		/**
		 * Creates the event of a click on an area.
		 */
		public AreaClickEvent(Component source, String title, String coords, String mouseButton, int x, int y) {
			super(source);
			this.title = title;
			this.coords = coords;
			this.mouseButton = mouseButton;
			this.x = x;
			this.y = y;
		}

		/**
		 * @return the title of the clicked area
		 */
		public String getTitle() {
			return title;
		}

		/**
		 * @return the coords of the clicked area, as in the map
		 */
		public String getCoords() {
			return coords;
		}

		/**
		 * @return the mouse button: "left", "middle" or "right"
		 */
		public String getMouseButton() {
			return mouseButton;
		}

		/**
		 * @return the click's x, in pixels of the image
		 */
		public int getX() {
			return x;
		}

		/**
		 * @return the click's y, in pixels of the image
		 */
		public int getY() {
			return y;
		}
	}
}
