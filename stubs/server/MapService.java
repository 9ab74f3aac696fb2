/*
 * Stand-in for the map service (host mapservice.example) of the weather maps, part of the stand-in
 * server (StandInServer hands it every request to that host):
 *   MapService.php?method=getParameters  the map configuration (read by ConfigurationParser)
 *   MapService.php?method=getDtgsForParameter&parameter=<descriptor id>  its frame times (DtgParser),
 *       nine frames ending a quarter of an hour before now, 15 minutes apart (satellite 30)
 *   tiles/background/level<z>/<xxxx>/tile_<yyyy>.jpg  background tiles; a "_0".."_3" suffix on the
 *       row asks for one 256 px quarter of the 512 px tile
 *   tiles/<descriptor id>/<yyyyMMdd_HHmm>/level<z>/<xxxx>/tile_<yyyy>.png  a frame's tiles
 *   icons/<name>.png  legends
 * Tiles are Web Mercator, row 0 north. They are plain generated images: the background one
 * colour with the tile's border and name; a frame draws its weather cells, which drift east with
 * the frame time, so the animation moves.
 */

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class MapService {

	static final String HOST = "mapservice.example";
	static final String BASE = "http://" + HOST + "/";
	static final Pattern BACKGROUND = Pattern.compile("/tiles/background/level(\\d+)/(\\d+)/tile_(\\d+)(_[0-3])?\\.jpg");
	static final Pattern FRAME = Pattern.compile("/tiles/([a-z_]+)/(\\d{8}_\\d{4})/level(\\d+)/(\\d+)/tile_(\\d+)(_[0-3])?\\.png");
	static final DateTimeFormatter DTG = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
	static final DateTimeFormatter PATH_DTG = DateTimeFormatter.ofPattern("yyyyMMdd_HHmm");

	static StandInServer.Reply reply(String path, Map<String, String> q) throws Exception {
		if (path.equals("/MapService.php") && "getParameters".equals(q.get("method")))
			return new StandInServer.Reply(200, StandInServer.XML, config());
		if (path.equals("/MapService.php") && "getDtgsForParameter".equals(q.get("method")))
			return dtgs(String.valueOf(q.get("parameter")));
		Matcher m = BACKGROUND.matcher(path);
		if (m.matches())
			return background(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), m.group(4));
		m = FRAME.matcher(path);
		if (m.matches())
			return frame(m.group(1), LocalDateTime.parse(m.group(2), PATH_DTG), Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)),
					Integer.parseInt(m.group(5)), m.group(6));
		if (path.startsWith("/icons/legend_") && path.endsWith(".png"))
			return legend();
		return new StandInServer.Reply(404, "text/plain", "not served: " + HOST + path);
	}

	static String descriptor(String id, String name, String legend, String area, int maxZoom) {
		return "<MapParameterDescriptor id=\"" + id + "\" name=\"" + name + "\" baseURL=\"" + BASE + "tiles/" + id
				+ "\" pattern=\"/$dtg/level$lvl/$col/tile_$row.png\" legend=\"" + legend + "\" transparent=\"1\" forecast=\"0\">"
				+ "<MapArea name=\"" + id + "\" minZoom=\"0\" maxZoom=\"" + maxZoom + "\"><BoundingRect " + area + "/></MapArea></MapParameterDescriptor>";
	}

	static String config() {
		String europe = "latitude1=\"72\" longitude1=\"-25\" latitude2=\"34\" longitude2=\"45\"";
		String germany = "latitude1=\"55.1\" longitude1=\"5.8\" latitude2=\"47.2\" longitude2=\"15.1\"";
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<MapEngineConfig>"
				+ "<Config version=\"1\" backgroundBaseURL=\"" + BASE + "tiles/background\" overlayBaseURL=\"" + BASE + "tiles/\" iconBaseURL=\"" + BASE
				+ "icons/\" ext=\".jpg\" minZoom=\"0\" maxZoom=\"7\"/>"
				+ "<MapGroup name=\"Precipitation radar\" groupType=\"1\" prefix=\"rad-prec\" id=\"radprec\" description=\"Precipitation radar of Germany\">"
				+ descriptor("rad_prec_de", "Precipitation Germany", "legend_rad.png", germany, 7) + "</MapGroup>"
				+ "<MapGroup name=\"Radar\" groupType=\"1\" prefix=\"rad\" id=\"rad\" description=\"Radar of Europe\">"
				+ descriptor("rad_eu", "Radar Europe", "legend_rad.png", europe, 7) + "</MapGroup>"
				+ "<MapGroup name=\"Satellite\" groupType=\"1\" prefix=\"sat\" id=\"sat\" description=\"Clouds seen from the satellite\">"
				+ "<MapGroup name=\"Satellite Europe\" groupType=\"2\" prefix=\"sat-eu\" id=\"sateu\">"
				+ descriptor("sat_eu", "Satellite Europe", "legend_sat.png", europe, 3) + "</MapGroup></MapGroup>"
				+ "<MapGroup name=\"Lightning\" groupType=\"1\" prefix=\"lightning\" id=\"lightning\" description=\"Lightning strikes of the last quarter hour\">"
				+ descriptor("lightning_eu", "Lightning Europe", "legend_lightning.png", europe, 7) + "</MapGroup>"
				+ "<MapGroup name=\"Alerts\" groupType=\"1\" prefix=\"alerts\" id=\"alerts\" iconImg=\"ic-alerts.png\"/>"
				+ "</MapEngineConfig>";
	}

	static int interval(String id) {
		return id.startsWith("sat") ? 30 : 15;
	}

	static StandInServer.Reply dtgs(String id) {
		if (!config().contains("id=\"" + id + "\" name="))
			return new StandInServer.Reply(404, "text/plain", "unknown parameter " + id);
		int step = interval(id);
		LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.HOURS);
		now = now.plusMinutes((LocalDateTime.now(ZoneOffset.UTC).getMinute() / step - 1) * step);
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Dtgs>");
		for (int i = 8; i >= 0; i--) {
			LocalDateTime t = now.minusMinutes((long) i * step);
			sb.append("<Time dtg=\"").append(DTG.format(t)).append("\" mtime=\"").append(DTG.format(t.plusMinutes(5)))
					.append("\" filename=\"").append(id).append('_').append(PATH_DTG.format(t)).append(".png\"/>");
		}
		return new StandInServer.Reply(200, StandInServer.XML, sb.append("</Dtgs>").toString());
	}

	static StandInServer.Reply image(BufferedImage img, String format, String type) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
		return new StandInServer.Reply(200, type, out.toByteArray());
	}

	/** One light sea-blue colour, the tile border and its zoom/x/y. */
	static StandInServer.Reply background(int z, int x, int y, String part) throws Exception {
		int size = part == null ? 512 : 256;
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0x4f86b8));
		g.fillRect(0, 0, size, size);
		g.setColor(new Color(0xdce8f2));
		g.drawRect(0, 0, size - 1, size - 1);
		g.drawString(z + "/" + x + "/" + y + (part == null ? "" : part), 8, 20);
		g.dispose();
		return image(img, "jpg", "image/jpeg");
	}

	/** Latitude to the Mercator y of a map one unit high, north at 0. */
	static double mercatorY(double lat) {
		double s = Math.sin(Math.toRadians(lat));
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}

	/** The frame's cells in the tile: rain or clouds as soft discs, lightning as small marks. */
	static StandInServer.Reply frame(String id, LocalDateTime time, int z, int x, int y, String part) throws Exception {
		int size = part == null ? 512 : 256;
		double world = size * Math.pow(2, z);
		if (part != null) {
			// quarter p of the 512 px tile at x, y is tile 2x + (p & 1), 2y + (p >> 1) of the 256 px grid
			int p = part.charAt(1) - '0';
			x = 2 * x + (p & 1);
			y = 2 * y + (p >> 1);
		}
		double originX = x * (double) size, originY = y * (double) size;
		long minutes = time.toEpochSecond(ZoneOffset.UTC) / 60;
		boolean lightning = id.startsWith("lightning");
		Random cells = new Random(id.hashCode());
		Random strikes = new Random(id.hashCode() ^ minutes);
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setStroke(new BasicStroke(2));
		for (int i = 0; i < 60; i++) {
			double lat = 36 + cells.nextDouble() * 34;
			double lon = -25 + (cells.nextDouble() * 70 + minutes * 0.04) % 70;
			double radius = (0.4 + cells.nextDouble() * 1.6) / 360 * world;
			double px = (lon + 180) / 360 * world - originX;
			double py = mercatorY(lat) * world - originY;
			if (px < -radius * 2 || py < -radius * 2 || px > size + radius * 2 || py > size + radius * 2)
				continue;
			if (lightning) {
				g.setColor(new Color(0xffeb3b));
				for (int s = 0; s < 3; s++) {
					int sx = (int) (px + (strikes.nextDouble() - 0.5) * radius * 2), sy = (int) (py + (strikes.nextDouble() - 0.5) * radius * 2);
					g.drawLine(sx - 4, sy - 4, sx + 4, sy + 4);
					g.drawLine(sx - 4, sy + 4, sx + 4, sy - 4);
				}
			} else {
				g.setColor(id.startsWith("sat") ? new Color(255, 255, 255, 150) : new Color(0, 150, 255, 130));
				g.fillOval((int) (px - radius), (int) (py - radius), (int) (radius * 2), (int) (radius * 2));
				if (!id.startsWith("sat")) {
					g.setColor(new Color(0, 80, 200, 160));
					g.fillOval((int) (px - radius / 2), (int) (py - radius / 2), (int) radius, (int) radius);
				}
			}
		}
		g.dispose();
		return image(img, "png", "image/png");
	}

	/** Three colour boxes from light to heavy. */
	static StandInServer.Reply legend() throws Exception {
		BufferedImage img = new BufferedImage(150, 60, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 150, 60);
		String[] names = { "light", "moderate", "heavy" };
		Color[] colours = { new Color(0x99ccff), new Color(0x0096ff), new Color(0x0050c8) };
		for (int i = 0; i < 3; i++) {
			g.setColor(colours[i]);
			g.fillRect(6, 4 + i * 18, 16, 14);
			g.setColor(Color.BLACK);
			g.drawString(names[i], 30, 16 + i * 18);
		}
		g.dispose();
		return image(img, "png", "image/png");
	}
}
