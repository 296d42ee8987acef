package com.example.vaadingraphviz;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.vaadin.Application;
import com.vaadin.terminal.ExternalResource;
import com.vaadin.ui.AbsoluteLayout;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.vaadin.ui.addon.usemapimage.UsemapImage;

import org.vaadin.vaadinvisualizations.ImageChart;

/**
 * Graphviz is a very useful tool for displaying a graph 
 * in various formats.
 * 
 * Google Chart has support for GraphViz in its Chart API.
 * 
 */
@SuppressWarnings("serial")
public class VaadinGraphVizApplication extends Application {

	private static final long serialVersionUID = -4388013543837673301L;

	// main window layout
	private AbsoluteLayout mainLayout;

	// sub window currently being set up
	private Window subWindow;

	/**
	 * Opens three subwindows showing the same sample graph by three routes. subWindow is
	 * reassigned for each, so afterwards it refers to the last one.
	 */
	public void init() {
		// set the theme
		setTheme("graphviz");
		final Window mainWindow = new Window("GraphViz Demo");
		setMainWindow(mainWindow);

		// General UI setup
		mainLayout = new AbsoluteLayout();
		mainLayout.setWidth("100%");
		mainLayout.setHeight("100%");
		mainLayout.setImmediate(true);
		mainLayout.setMargin(true);
		mainWindow.setContent(mainLayout);


		/*
		 * Method 1: Vaadin Visualizations
		 * 
		 * Vaadin visualizations provides an easy way to create and modify Google Charts.  
		 * This method creates the chart through the #ImageChart() component.
		 */

		// get a Google Chart representing the input Graphviz dot text via Vaadin Visualizations 
		ImageChart vvGraph = new ImageChart();
		vvGraph.setOption("cht", "gv:dot");
		vvGraph.setOption("chl", getSampleDotGraphText());
		// request png output
		vvGraph.setOption("chof", "png");
		vvGraph.setSizeFull();

		// add embedded component
		subWindow = new Window("Vaadin Visualization GraphViz Graph");
		((VerticalLayout) subWindow.getContent()).setMargin(true);
		((VerticalLayout) subWindow.getContent()).setSpacing(true);
		// vvGraph is sized full, so the window gets a fixed size to give the chart an area to
		// fill.
		subWindow.getContent().setSizeFull();
		subWindow.setWidth("450px");
		subWindow.setHeight("500px");
		subWindow.addComponent(vvGraph);
		mainWindow.addWindow(subWindow);


		/*
		 * Method 2: Google Chart API
		 * 
		 * The GraphViz Google chart API provides for 
		 * simple query-based requests to generate Google charts.  This example constructs 
		 * the request URL and embeds the resulting image.
		 */

		// get PNG resource containing the graph
		ExternalResource er = GoogleChartUtils.getPNGResource(getSampleDotGraphText());

		// set up a Vaadin embedded component
		Embedded googlePngGraph = new Embedded("", er);
		googlePngGraph.setSizeUndefined();

		// add embedded component
		subWindow = new Window("Google PNG GraphViz Graph");
		((VerticalLayout) subWindow.getContent()).setMargin(true);
		((VerticalLayout) subWindow.getContent()).setSpacing(true);
		// Undefined sizes let the window shrink to the natural size of the PNG.
		subWindow.getContent().setSizeUndefined();
		subWindow.setSizeUndefined();
		subWindow.addComponent(googlePngGraph);
		mainWindow.addWindow(subWindow);


		/*
		 * Method 3: Image Map for GraphViz
		 * 
		 *  An image map is a file containing coordinates that correspond to various areas of a rectangular image. 
		 *  The map areas link to various destinations.  When used over an image, the web browser provides interactive 
		 *  links.  A Google Chart graph is just a standard image, so image map functionality is supported.  A query
		 *  of the Google Chart API supplies the image map data.
		 */

		// get PNG resource containing the graph
		ExternalResource er2 = GoogleChartUtils.getPNGResource(getSampleDotGraphText());
		// The image and the map are built from the same dot text, so the area coordinates line up
		// with the picture.
		UsemapImage HtmlMapGraph = GoogleChartUtils.DotGraphToImageMap(getSampleDotGraphText(), er2);

		// show a notification and log details when an area is clicked
		HtmlMapGraph.addListener(new UsemapImage.AreaClickListener() {
			private static final long serialVersionUID = 7242900040190251560L;

			public void onClick(UsemapImage.AreaClickEvent event) {
				// getTitle returns the title attribute, which DotGraphToImageMap sets to the node
				// name.
				mainWindow.showNotification(event.getTitle(), "Area Click Event");
				System.out.println(String.format("mouse=%s; x=%d; y=%d; coords=[%s]; title=%s", event.getMouseButton(),
						event.getX(), event.getY(), event.getCoords(), event.getTitle()));
			}
		});

		// add embedded component
		subWindow = new Window("UsemapImage GraphViz Graph");
		((VerticalLayout) subWindow.getContent()).setMargin(true);
		((VerticalLayout) subWindow.getContent()).setSpacing(true);
		subWindow.getContent().setSizeUndefined();
		subWindow.setSizeUndefined();
		subWindow.addComponent(HtmlMapGraph);
		mainWindow.addWindow(subWindow);
	}


	/**
	 * Get a representative Graphviz dot text.
	 * 
	 * @return sample directed graph in dot notation
	 */
	public static String getSampleDotGraphText() {

		// Node names come from these arrays. The result starts "digraph G
		// {CHAIR->KITCHEN;BATHTUB->BATHROOM;" and ends "LAMP->LIVING_ROOM;}". Renaming entries
		// must be matched in the fallback area data.
		String[] furniture = new String[]{"CHAIR","BATHTUB","DESK","TABLE","LAMP","BED"};
		String[] rooms = new String[]{"KITCHEN","LIVING_ROOM","BEDROOM","BATHROOM"};

		// begin a connected, directed graph
		String gv="digraph G {";

		// for each relationship, add the GraphViz text
		gv+=furniture[0] + "->" + rooms[0] + ";";
		gv+=furniture[1] + "->" + rooms[3] + ";";
		gv+=furniture[4] + "->" + rooms[2] + ";";
		gv+=furniture[5] + "->" + rooms[2] + ";";
		gv+=furniture[3] + "->" + rooms[1] + ";";
		gv+=furniture[2] + "->" + rooms[1] + ";";
		// LAMP already appears above, so dot draws one LAMP node with two outgoing edges.
		gv+=furniture[4] + "->" + rooms[1] + ";";

		// end the dot graph
		gv+="}";

		return gv;
	}

	
	// GWT widget with a grid of color buttons and a box showing the chosen color
	public class GwtColorPicker extends Composite implements ClickHandler
	{
		protected Label currentcolor = new Label();

		public GwtColorPicker()
		{
			// 4 x 4 cells use exactly the 16 colors, with colornum running 0 to 15. Changing the
			// array length needs matching grid sizes.
			Grid grid = new Grid(4,4);
			String[] colors =
			{ "aqua", "black", "blue", "fuchsia", "gray", "green", "lime", "maroon", "navy", "olive", "purple", "red", "silver", "teal", "white", "yellow" };
			int colornum = 0;

			for (int i = 0; i < 4; i++)
			{
				for (int j = 0; j < 4; j++)
				{
					Button button = new Button(colors[colornum]);
					button.addClickHandler(this);
					grid.setWidget(i, j, button);

					DOM.setStyleAttribute(button.getElement(), "background", colors[colornum]);
					// A substring test against a space-separated list, which also matches
					// fragments such as "lue". It picks white text for dark backgrounds; setColor
					// uses the same list, so keep both in step.
					if ("black navy maroon blue purple".indexOf(colors[colornum]) != -1)
					{
						DOM.setStyleAttribute(button.getElement(), "color", "white");
					}
					colornum++;
				}
			}

			HorizontalPanel panel = new HorizontalPanel();
			panel.add(grid);
			panel.add(currentcolor);
			// The label's parent cell exists only once the label is added to the panel. setColor
			// also styles that cell, so it must run after panel.add.
			Element panelcell = DOM.getParent(currentcolor.getElement());
			DOM.setElementProperty(panelcell, "className", "colorpicker-currentcolorbox");
			setColor("white");

			initWidget(panel);
		}

		/**
		 *  Selects the color named on the clicked button.
		 */
		public void onClick(ClickEvent event)
		{
			// The button text is the color name, so it serves directly as the CSS value.
			setColor(((Button) event.getSource()).getText());
		}

		/**
		 *  Changes the displayed current color and its background.
		 */
		public void setColor(String newcolor)
		{
			currentcolor.setText(newcolor);
			Element caption = currentcolor.getElement();
			Element cell = DOM.getParent(caption);
			DOM.setStyleAttribute(cell, "background", newcolor);
			DOM.setStyleAttribute(caption, "background", newcolor);
			if ("black navy maroon blue purple".indexOf(newcolor) != -1)
			{
				DOM.setStyleAttribute(caption, "color", "white");
			}
			else
			{
				DOM.setStyleAttribute(caption, "color", "black");
			}
		}
	}
}
