package com.example.vaadingraphviz;

import com.google.appengine.repackaged.org.json.JSONArray;
import com.google.appengine.repackaged.org.json.JSONException;
import com.google.appengine.repackaged.org.json.JSONObject;
import com.google.appengine.repackaged.org.json.JSONTokener;
import com.vaadin.terminal.ExternalResource;
import com.vaadin.terminal.Resource;
import com.vaadin.ui.addon.usemapimage.UsemapImage;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

@SuppressWarnings({ "serial" })
public class GoogleChartUtils {
	
	private static final long serialVersionUID = 8601159246166370784L;
	// chart.scheme, chart.host and chart.port system properties override these in urlString; path
	// is always used as is.
	private static final String scheme = "https";
	private static final String host = "chart.googleapis.com";
	private static final String path = "/chart";

	/**
	 * Returns an ExternalResource object containing a Google Chart PNG image of the input Graphviz dot text.
	 * 
	 * @param graphDotText Graphviz dot text
	 * @return resource pointing at the PNG chart URL
	 */
	public static ExternalResource getPNGResource(String graphDotText) {

		/*
		 * Example of form:
		 * 	https://chart.googleapis.com/chart?cht=gv:dot&chl=digraph{a->b}&chof=png
		 */
		
		// perform a graphviz dot query for png
		String urlString = getURLDotQuery(graphDotText, "png");

		// make the return format png
		urlString += "&chof=png";

		// set mime type
		String mimeType = "image/png";

		// set up ExternalResource object
		ExternalResource er = new ExternalResource(urlString,mimeType);
		
		// The URL carries chof=png twice: once inside the encoded query from getURLDotQuery and
		// once appended here.
		return er;
	}

	/**
	 * Returns a Google Chart API URL query for a Graphviz dot text input; the response format may be 'png' or 'json'.
	 * 
	 * @param graphDotText Graphviz dot text
	 * @param outputType response format type
	 * @return URL query for the Google Chart API
	 */
	private static String getURLDotQuery(String graphDotText, String outputType) {
		// plain chart
		String query = "cht=gv:dot";

		// add the grpahviz dot graph text
		query += ("&chl=" + graphDotText);

		// add the output choice ['json', 'png']
		query += ("&chof=" + outputType);

		// get the full, encoded url query
		String fullURL = urlString(query);

		// The query is assembled raw and encoded once, in urlString. Escaping the parts beforehand
		// would escape their '%' signs a second time.
		return fullURL;
	}	
	
	/**
	 * returns a string representation of the entire URL: "https://chart.googleapis.com/chart?query"
	 * 
	 * @param query query of the entire URL
	 * @return String representation of the entire URL
	 */
	private static String urlString(String query) {
		// Stays null when the URI cannot be built; null is then returned.
		String result = null;
		URI uri;
		try {
			// The seven-argument URI constructor percent-escapes characters not allowed in a
			// query, such as the braces, spaces and '>' in dot text. toASCIIString also escapes
			// any non-ASCII ones. Characters legal in a query, such as '&' and '=', pass through
			// unchanged, so an '&' inside the dot text starts a new parameter. A port of -1 leaves
			// the port out of the URL.
			uri = new URI(System.getProperty("chart.scheme", scheme), null, System.getProperty("chart.host", host), Integer.getInteger("chart.port", -1), path, query, null);
			result=uri.toASCIIString();
		}
		catch (URISyntaxException e) {
			e.printStackTrace();
		}

		return result;
	}
	
	/**
	 * Get a collection of area descriptions for the input Graphviz dot text. 
	 * 
	 * @param graphDotText Graphviz dot text
	 * @return String containing JSON text describing the collection of areas 
	 */
	public static String getGoogleChartJSON(String graphDotText) {
		
		// perform a graphviz dot query for json
		String urlString = getURLDotQuery(graphDotText, "json");

		// perform http request and return string result
		String jsonString = downloadURL(urlString);

		return jsonString;
	}
	
	/**
	 * Returns a UsemapImage component containing an image map of the of the input Graphviz dot text. 
	 * 
	 * @param graphDotText Graphviz dot text
	 * @param res resource representing the image the component will contain
	 * @return UsemapImage component 
	 */
	public static UsemapImage DotGraphToImageMap(String graphDotText, Resource res) {
		// The fallback area names match the nodes of getSampleDotGraphText, so they fit only that
		// graph.
		String jsonString;

		// obtain image JSON data
		try {
			// downloadURL catches its own I/O errors and returns whatever it read, possibly "". In
			// that case parsing below sees that text rather than the fallback.
			jsonString = GoogleChartUtils.getGoogleChartJSON(graphDotText);
		}
		catch (Exception e) {
			// fall back to the area data of the sample graph
			jsonString = "{\"chartshape\":[{\"name\":\"CHAIR\",\"type\":\"POLY\",\"coords\":[128,29,126,22,118,15,106,10,91,7,75,5,58,7,43,10,31,15,24,22,21,29,24,37,31,43,43,49,58,52,75,53,91,52,106,49,118,43,126,37]},{\"name\":\"KITCHEN\",\"type\":\"POLY\",\"coords\":[144,125,141,118,131,111,116,106,96,103,75,101,53,103,34,106,18,111,8,118,5,125,8,133,18,139,34,145,53,148,75,149,96,148,116,145,131,139,141,133]},{\"name\":\"unlabeled2\",\"type\":\"POLY\",\"coords\":[77,53,77,88,72,88,72,53]},{\"name\":\"unlabeled3\",\"type\":\"POLY\",\"coords\":[71,49,79,49,71,57,79,57]},{\"name\":\"unlabeled4\",\"type\":\"POLY\",\"coords\":[71,97,79,97,71,105,79,105]},{\"name\":\"BATHTUB\",\"type\":\"POLY\",\"coords\":[328,29,324,22,314,15,298,10,277,7,255,5,232,7,212,10,195,15,185,22,181,29,185,37,195,43,212,49,232,52,255,53,277,52,298,49,314,43,324,37]},{\"name\":\"BATHROOM\",\"type\":\"POLY\",\"coords\":[342,125,338,118,326,111,306,106,282,103,255,101,228,103,203,106,184,111,171,118,167,125,171,133,184,139,203,145,228,148,255,149,282,148,306,145,326,139,338,133]},{\"name\":\"unlabeled7\",\"type\":\"POLY\",\"coords\":[257,53,257,88,252,88,252,53]},{\"name\":\"unlabeled8\",\"type\":\"POLY\",\"coords\":[251,49,259,49,251,57,259,57]},{\"name\":\"unlabeled9\",\"type\":\"POLY\",\"coords\":[251,97,259,97,251,105,259,105]},{\"name\":\"LAMP\",\"type\":\"POLY\",\"coords\":[588,29,585,22,578,15,568,10,554,7,539,5,523,7,510,10,499,15,492,22,489,29,492,37,499,43,510,49,523,52,539,53,554,52,568,49,578,43,585,37]},{\"name\":\"BEDROOM\",\"type\":\"POLY\",\"coords\":[524,125,520,118,508,111,491,106,469,103,444,101,419,103,397,106,380,111,368,118,364,125,368,133,380,139,397,145,419,148,444,149,469,148,491,145,508,139,520,133]},{\"name\":\"unlabeled12\",\"type\":\"POLY\",\"coords\":[519,53,478,95,474,91,515,49]},{\"name\":\"unlabeled13\",\"type\":\"POLY\",\"coords\":[513,47,521,47,513,55,521,55]},{\"name\":\"unlabeled14\",\"type\":\"POLY\",\"coords\":[463,99,471,99,463,107,471,107]},{\"name\":\"LIVING_ROOM\",\"type\":\"POLY\",\"coords\":[769,125,764,118,749,111,727,106,698,103,667,101,635,103,607,106,584,111,570,118,565,125,570,133,584,139,607,145,635,148,667,149,698,148,727,145,749,139,764,133]},{\"name\":\"unlabeled16\",\"type\":\"POLY\",\"coords\":[567,47,627,93,624,97,564,51]},{\"name\":\"unlabeled17\",\"type\":\"POLY\",\"coords\":[561,45,569,45,561,53,569,53]},{\"name\":\"unlabeled18\",\"type\":\"POLY\",\"coords\":[632,99,640,99,632,107,640,107]},{\"name\":\"BED\",\"type\":\"POLY\",\"coords\":[465,29,463,22,457,15,448,10,437,7,424,5,411,7,400,10,391,15,385,22,383,29,385,37,391,43,400,49,411,52,424,53,437,52,448,49,457,43,463,37]},{\"name\":\"unlabeled20\",\"type\":\"POLY\",\"coords\":[432,53,439,87,433,89,427,54]},{\"name\":\"unlabeled21\",\"type\":\"POLY\",\"coords\":[425,49,433,49,425,57,433,57]},{\"name\":\"unlabeled22\",\"type\":\"POLY\",\"coords\":[435,97,443,97,435,105,443,105]},{\"name\":\"TABLE\",\"type\":\"POLY\",\"coords\":[721,29,719,22,711,15,699,10,684,7,667,5,650,7,635,10,623,15,615,22,612,29,615,37,623,43,635,49,650,52,667,53,684,52,699,49,711,43,719,37]},{\"name\":\"unlabeled24\",\"type\":\"POLY\",\"coords\":[669,53,669,88,664,88,664,53]},{\"name\":\"unlabeled25\",\"type\":\"POLY\",\"coords\":[663,49,671,49,663,57,671,57]},{\"name\":\"unlabeled26\",\"type\":\"POLY\",\"coords\":[663,97,671,97,663,105,671,105]},{\"name\":\"DESK\",\"type\":\"POLY\",\"coords\":[844,29,841,22,834,15,824,10,810,7,795,5,779,7,766,10,755,15,748,22,745,29,748,37,755,43,766,49,779,52,795,53,810,52,824,49,834,43,841,37]},{\"name\":\"unlabeled28\",\"type\":\"POLY\",\"coords\":[770,51,710,97,706,93,766,47]},{\"name\":\"unlabeled29\",\"type\":\"POLY\",\"coords\":[764,45,772,45,764,53,772,53]},{\"name\":\"unlabeled30\",\"type\":\"POLY\",\"coords\":[693,99,701,99,693,107,701,107]}]}";
		}

		// prepare JSON data by keeping only the outermost array brackets and their content
		int first = jsonString.indexOf("[");
		// With no '[' or ']' in the text, both indices are -1 and substring throws
		// StringIndexOutOfBoundsException.
		int last = jsonString.lastIndexOf("]");
		// Keeps the first '[' through the last ']', e.g. the chartshape array out of
		// {"chartshape":[...]}, since the tokener is read as a JSONArray.
		String justJson = jsonString.substring(first, last+1);  
		JSONTokener tokener = new JSONTokener(justJson);

		// organize array of areas
		JSONArray areaArray = null;
		try {
			areaArray = new JSONArray(tokener);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// component containing image map
		UsemapImage usemap = new UsemapImage();
		
		// use map text
		String mapString = "<map name='ID_HERE'>\n";

		// for each area
		for (int i = 0; i < areaArray.length(); i++) {
			// get the current area and associated properties
			JSONObject area = null;
			try {
				area = areaArray.getJSONObject(i);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			String areaName = "";
			String shape = "";
			String coords = "";
			try {
				// The casts require name and type to be JSON strings and coords a JSON array; any
				// other type throws ClassCastException.
				areaName = (String) area.get("name");
				shape = (String) area.get("type");
				coords = ((JSONArray) area.get("coords")).toString();
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// JSONArray.toString gives "[128,29,...]". Dropping the first and last characters
			// leaves the bare comma list that an HTML area coords attribute expects.
			coords = coords.substring(1, coords.length()-1);

			// append the current <area> element string to the HTML Map text
			String newLine = ("<area name='" + areaName + "' shape='" + shape + "' coords='" + coords + "' href='#'  title='" + areaName +"'   id='" + areaName + "'  style='normal'>\n"); 
			// areaName fills the name, title and id attributes; the title is what an
			// AreaClickEvent reports.
			mapString+=newLine;
		}

		// append the map ending tag
		mapString += "</map>";

		usemap.setSizeFull();
		// Area coordinates are pixel positions in the PNG for the same dot text, so res must show
		// that same graph.
		usemap.setUsemapImage(res, mapString);

		return usemap;
	}
	
	
	// Reads the whole response with the platform default charset and ends every line with "\n". On
	// a malformed URL or I/O error it returns the text read so far, possibly "".
	public static String downloadURL(String theURL) {
        URL url;
        InputStream is = null;
        BufferedReader dis;
        String s;
        StringBuffer sb = new StringBuffer();

        try {
            // create the url object and open a stream to it
            url = new URL(theURL);
            is = url.openStream();
            dis = new BufferedReader(new InputStreamReader(new BufferedInputStream(is)));

            // read the url contents
            while ((s = dis.readLine()) != null) {
                sb.append(s+"\n");
            }   
        }
        catch (MalformedURLException mue) {
             mue.printStackTrace();
        }
        catch (IOException ioe) {
              ioe.printStackTrace();
        }
        finally {
                try {
                    is.close();
                }
                catch (IOException ioe) {
                    // nothing to see here
                }
        }

        // return the downloaded url content string
        return sb.toString();
    }		
}
