/*
 * Stand-in for the warnings map tile service (host mapcache.weatherservice.example), part of the
 * stand-in server (StandInServer routes map.fcgi/wmts/ of that host here):
 *   map.fcgi/wmts/?SERVICE=WMTS&REQUEST=GetTile&LAYER=warnings&TILEMATRIX=<z>&TILEROW=<y>&TILECOL=<x>&...
 * gives a 256 px PNG tile (Google XYZ tiling, row 0 north; FORMAT is not read, so the app's
 * "image/Fpng" passes). A tile is transparent where there is no warning; each city of the server's
 * data whose area has a warning now or later is a disc of about 25 km in the colour of the area's
 * highest level.
 */

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class WarnMapTiles {

	static final Color[] LEVELS = { null, new Color(0xffeb3b), new Color(0xffc107), new Color(0xff9800), new Color(0xf44336), new Color(0xb71c1c),
			new Color(0x880e4f) };
	static final double RADIUS_M = 25000, EARTH_M = 40075016.686;

	static StandInServer.Reply tile(Map<String, String> q) throws Exception {
		if (!"WMTS".equals(q.get("SERVICE")) || !"GetTile".equals(q.get("REQUEST")) || !"warnings".equals(q.get("LAYER")))
			return new StandInServer.Reply(400, "text/plain", "only GetTile of the layer warnings");
		int z = Integer.parseInt(q.get("TILEMATRIX")), y = Integer.parseInt(q.get("TILEROW")), x = Integer.parseInt(q.get("TILECOL"));
		if (z < 0 || z > 21 || x < 0 || y < 0 || x >= 1 << z || y >= 1 << z)
			return new StandInServer.Reply(400, "text/plain", "no such tile");
		List<StandInServer.City> warned = new ArrayList<>();
		for (StandInServer.City c : StandInServer.cities) {
			if (StandInServer.highestLevel(c.areaId) > 0)
				warned.add(c);
		}
		warned.sort(Comparator.comparingInt(c -> StandInServer.highestLevel(c.areaId)));
		BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		double world = 256.0 * (1 << z);
		for (StandInServer.City c : warned) {
			double lat = Math.toRadians(Math.max(-85.05, Math.min(85.05, c.lat)));
			double px = (c.lon + 180) / 360 * world - x * 256.0;
			double py = (0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI)) * world - y * 256.0;
			double r = Math.max(3, RADIUS_M / (EARTH_M * Math.cos(lat) / world));
			Color level = LEVELS[Math.min(LEVELS.length - 1, StandInServer.highestLevel(c.areaId))];
			g.setColor(new Color(level.getRed(), level.getGreen(), level.getBlue(), 0xb0));
			g.fillOval((int) Math.round(px - r), (int) Math.round(py - r), (int) Math.round(2 * r), (int) Math.round(2 * r));
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return new StandInServer.Reply(200, "image/png", out.toByteArray());
	}
}
