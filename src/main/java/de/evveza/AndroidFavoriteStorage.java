package de.evveza;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.mg.framework.talnelio.model.AutoLocation;
import com.mg.framework.talnelio.model.FavoriteLoader;
import com.mg.framework.talnelio.model.Favorites;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.Settings;

import de.evveza.model.AlertsProAutoLocationProvider;
import de.evveza.model.AlertsProLocation;
import de.evveza.model.AutoLocationProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Stores favourites in the default shared preferences as a count plus one persistence string per
 * entry, keyed "com.mg.alertspro.fav0", "com.mg.alertspro.fav1", and so on. It also builds the
 * default list and adds the auto-location once it gets a position.
 */
public class AndroidFavoriteStorage implements AutoLocation.LocationChangedListener, FavoriteLoader {
        //Speicherung der Favoriten Anzahl
	private final String favoriteCountString;

        //Context über den Shared Preferences zugegriffen wird
	private Context context;

	
	public AndroidFavoriteStorage(Context aContext) {
		context = aContext;		
		favoriteCountString = "com.mg.alertspro.favoritecount";
	}
	
        //Lädt Favoriten Orte und fügt die gefundenen der übergebenen Sammlung von Favoriten hinzu
        @Override
        synchronized public boolean load (Favorites favs) {
            return load(favs, AlertsProApplication.wantAutoLocation());
        }

        //Lädt Favoriten Orte und fügt die gefundenen der übergebenen Sammlung von Favoriten hinzu. Optional wird der automatische Standort hinzugefügt
	synchronized public boolean load(Favorites favs, boolean autoloc) {
            // A missing or non-positive count loads nothing and returns false, even when autoloc
            // is true. Otherwise the result is true, because idx counts entries read, not entries
            // added. So it is true even if no entry parses.
            boolean hasAutoLocation = false;
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            int count = settings.getInt(favoriteCountString, -1);
            int idx = 0;
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    String key = String.format(Locale.US, "%s.fav%d", "com.mg.alertspro", i);
                    String chunk = settings.getString(key, "");
                    idx++;
                    // Only the first entry containing "<auto/>" becomes the auto-location, and it
                    // is dropped when autoloc is false. Later "<auto/>" entries and unparsable
                    // strings go through fromString and are skipped if it returns null.
                    if (!hasAutoLocation && chunk.contains("<auto/>")) {
                        if (autoloc) {
                            // The requirements for having an auto-location are met
                            AlertsProAutoLocationProvider alp = new AlertsProAutoLocationProvider(context, true);
                            favs.add(alp);
                            hasAutoLocation = true;
                        }
                    } else {
                            AlertsProLocation l = AlertsProLocation.fromString(chunk);
                            if (l != null) {
                                    favs.add(l);
                            }
                    }
                }
                // When the stored list had no auto entry but one is now wanted, it goes in at
                // position 0.
                if (!hasAutoLocation && autoloc) {
                    // Add an autolocation if requirements that were previously not given are met now
                    AlertsProAutoLocationProvider alp = new AlertsProAutoLocationProvider(context, true);
                    favs.insert(alp, 0);
                }
            }
            return idx > 0;
	}

	
        //Speichert die übergebenen Favoriten Orte
	@Override
	synchronized public void save(Favorites favs) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            SharedPreferences.Editor editor = settings.edit();
            int count = favs.size();

            // idx advances only for non-null locations, so keys stay contiguous and the count
            // matches the keys written. For example, four favourites with the third null write
            // fav0 to fav2 and count 3. Older keys past the count remain but load never reads
            // them.
            int idx = 0;
            for (int i = 0; i < count; i++) {
                String key = String.format(Locale.US, "%s.fav%d", "com.mg.alertspro", idx);
                Location l = favs.get(i); 
                if ((editor != null) && (l != null)) {
                    String chunk = l.persistenceString();
                    editor.putString(key, chunk);
                    idx++;
                }
            }
            editor.putInt(favoriteCountString, idx);
            // commit writes synchronously, so the backup requested next sees the new values.
            editor.commit();
            AlertsProApplication.requestBackup();
	}

	
        @Override
        synchronized public Favorites defaults() {
            Favorites favs = new Favorites();

            // Zuerst wird geprüft ob alle Voraussetzungen für die Standortbestimmung gegeben sind
            // und ein entsprechender Standort als erster Favorit gespeichert
            Log.v("AndroidFavoriteStorage", "defaults()");
            // A wanted auto-location is always the first default. An id of 0 means no position
            // yet, so it registers and onChange adds the plain copy later.
            if (AlertsProApplication.wantAutoLocation()) {
                // Standort muss soeben von uns selbst ermittelt werden
                AlertsProAutoLocationProvider alp = new AlertsProAutoLocationProvider(context, true);
                favs.add(alp);
                if (alp.getId() == 0) {
                    // Standort muss noch ermittelt werden, wird warten müssen ...
                    alp.register(this);
                } else {
                    // Wir haben bereits ein Standort.
                    // Wir fügen ihn auch als normalen Standort der Liste bei, sofern er nicht schon dabei ist.
                    addCurrentAutoLocationAsNormalLocationToFavorites(favs, alp);
                }
            }

            // Ressourcen mit Orten laden
            String xmlcontent = null;
            try {
                Resources res = context.getResources();
                // Resource name comes from the default locale's country, for example country "DE"
                // gives cities_de. A resID of 0 means no such raw resource, and the XML step is
                // skipped.
                String resName = "cities_" + Locale.getDefault().getCountry().toLowerCase();
                int resID = context.getResources().getIdentifier(resName, "raw", context.getPackageName());
                if (resID != 0) {
                    InputStream in_s = res.openRawResource(resID);
                    byte[] b = new byte[in_s.available()];
                    in_s.read(b);
                    xmlcontent = new String(b);
                    in_s.close();
                }
            } catch (Exception e) {
                Log.e("AndroidFavoriteStorage", e.getMessage());
            }

            // Ressource parsen, Xml verarbeiten
            if(xmlcontent != null) {
                try {
                    int eventType;
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    XmlPullParser parser = factory.newPullParser();
                    parser.setInput(new StringReader(xmlcontent));

                    eventType = parser.getEventType();
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        String tag;
                        switch (eventType) {
                            case XmlPullParser.START_DOCUMENT:
                                // Start des Parse-Vorgangs
                                break;

                            case XmlPullParser.START_TAG:
                                tag = parser.getName();
                                // Each City element needs Name, AreaType, AreaID and the seven
                                // numeric attributes. A missing numeric attribute throws
                                // NumberFormatException for integers or NullPointerException for
                                // floats. Either one skips only that city.
                                if (tag.compareTo("City") == 0) {
                                    try {
                                        //get attr
                                        String name = parser.getAttributeValue(null, "Name");
                                        float lat = Float.parseFloat(parser.getAttributeValue(null, "Latitude"));
                                        float lon = Float.parseFloat(parser.getAttributeValue(null, "Longitude"));
                                        String AreaType = parser.getAttributeValue(null, "AreaType");
                                        String AreaID = parser.getAttributeValue(null, "AreaID");
                                        int CenterID = Integer.parseInt(parser.getAttributeValue(null, "CenterID"));

                                        int country = Integer.parseInt(parser.getAttributeValue(null, "country"));
                                        int city = Integer.parseInt(parser.getAttributeValue(null, "city"));
                                        int cid = Integer.parseInt(parser.getAttributeValue(null, "id"));
                                        int continent = Integer.parseInt(parser.getAttributeValue(null, "continent"));

                                        if (name != null && AreaID != null && AreaType != null) {
                                            favs.add(new AlertsProLocation(new Location(city, continent, country, null, lat, lon, name, null, null, cid), CenterID, AreaID, AreaType));
                                        }
                                    } catch (NumberFormatException nf) {
                                        Log.e("AndroidFavoriteStorage", nf + " in defaults()");
                                    } catch (NullPointerException np) {
                                        Log.e("AndroidFavoriteStorage", np + " in defaults()");
                                    }
                                }
                                break;

                            case XmlPullParser.END_TAG:
                                break;
                        } // switch

                        eventType = parser.next();
                    }
                } catch (XmlPullParserException x) {
                    Log.e("AndroidFavoriteStorage", x + " in defaults()");
                } catch (IOException io) {
                    Log.e("AndroidFavoriteStorage", io + " in defaults()");
                }
            }

            // Falls immer noch keine Favoriten vorhanden sind (oder nur der POI für den Autolocator ist),
            // speichern wir einige Standardort-Favoriten
            if (favs.size() <= 1) {
                favs.add(new AlertsProLocation(new Location(10168, 6, 49, "Germany", 52.5337f, 13.37788f, "Berlin", "Berlin", "Europe/Berlin", 18228265), 2, "UWZDE10115", "UWZ"));
                favs.add(new AlertsProLocation(new Location(21, 6, 44, "United Kingdom", 51.51F, -0.13F, "London", "England", "Europe/London", 18142779), 2, "UWZUK09212", "UWZ"));
                favs.add(new AlertsProLocation(new Location(4825, 6, 31, "Netherlands", 52.370197f, 4.890444f, "Amsterdam", "North Holland", "Europe/Amsterdam", 1812872), 2, "UWZNL0002", "UWZ"));
                favs.add(new AlertsProLocation(new Location(22960, 6, 33, "France", 48.87F, 2.33F, "Paris", "Ile-de-France", "Europe/Paris", 1841939), 2, "UWZFR4915", "UWZ"));
                favs.add(new AlertsProLocation(new Location(1, 6, 32, "Belgium", 50.83F, 4.35F, "Brussels", "", "Europe/Berlin", 1816225), 2, "UWZBE0001", "UWZ"));
                favs.add(new AlertsProLocation(new Location(144, 4, 111, "USA", 40.714268F, -74.005974F, "New York", "NY", "America/New_York", 18821026), 3, "036061", "FIPS6"));
            }
            return favs;
	}

        @Override
        public void onChange(Location l) {
                if (l instanceof AutoLocationProvider) {
                    // Der AutoLocationProvider meldet eine Änderung.
                    // Wir fügen ihn den Favoriten bei (sofern noch nicht vorhanden).

                    // Aber zuerst erklären wir uns zum Leser dieses Events disinteressiert
                    AutoLocationProvider alp = (AutoLocationProvider) l;
                    // Unregistering first makes this a one-time addition on the first reported
                    // change.
                    alp.unregister(this);

                    Favorites favs = Settings.getInstance().getFavorites();
                    addCurrentAutoLocationAsNormalLocationToFavorites(favs, l);
                }
        }

        /**
         * @param favs The list of favorites to add the automatic location to.
         * @param l The location to add.
         */
        synchronized private void addCurrentAutoLocationAsNormalLocationToFavorites(final Favorites favs, final Location l) {
            // Null arguments and locations with id 0 (no position yet) are ignored. The work runs
            // on a new thread.
            if ((favs != null) && (l != null) && (l.getId() != 0)) {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        // defaults() holds this lock while it fills the list, so the copy goes in
                        // once the list is complete
                        synchronized (AndroidFavoriteStorage.this) {
                        }
                        // Wir fügen ihn auch als normalen Standort der Liste bei, sofern er nicht schon dabei ist.
                        List<Location> locs = favs.findAll(l.getId());
                        // Fewer than two favourites with this id means only the auto entry has it,
                        // so a plain copy is added. The copy goes at index 1, right after the auto
                        // entry. An empty list gets no copy but is still saved.
                        if (locs.size() < 2) {
                            AlertsProLocation plainCopy = new AlertsProLocation(l);
                            if (favs.size() >= 1) {
                                favs.insert(plainCopy, 1);
                            }
                                // Mit diesem Speichervorgang wird der Standort persistiert
                            Settings.getInstance().setFavorites(favs);
                        }
                    }
                };
                new Thread(r).start();
            }

        }
} // AndroidFavoriteStorage
