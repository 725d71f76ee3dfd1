import java.io.InputStream;
import java.net.URL;

/**
 * What the parser, scene and event processor ask of the element that shows the scene.
 */
public interface Browser {

	InputStream openResource(URL url);

	/**
	 * url[0] is the link; params may name the window with "target=".
	 */
	void openLink(String[] url, String[] params);

	WF3DImg loadImage(String url, boolean tiling, int depth);

	/**
	 * src is a changed node, or the Vector of fields a frame changed.
	 */
	void onValueChanged(Object src);

	void showStatus(String status);
}
