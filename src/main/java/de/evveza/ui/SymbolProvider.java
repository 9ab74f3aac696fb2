/*
 * Maps numeric weather symbol codes to images, building composite symbols by drawing a detail
 * drawable onto a lazily decoded sun or moon base. Results go into an LRU map of at most 100
 * entries keyed by code. Drawables are found by reflection on R.drawable for a field named "sym"
 * plus the code, with -1 when there is none. getIcon works synchronously and scales each result to
 * the requested box. setIcon instead starts a SetIconTask that calls getIconObject in the
 * background, then on the UI thread sets the result on the view and any queued views and caches
 * it.
 */
package de.evveza.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.mg.alertspro.R;

import de.evveza.Log;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Provides weather symbols as images and caches them.
 */
public class SymbolProvider {

	// created only when needed
	private Bitmap sun;
	private Bitmap moon;

	// context
	protected Context mContext;

	// LRU cache holding at most 100 symbol objects
	protected final Map<Integer, Object> cache;

	
	/**
	 * constructor, sets the context and creates the cache
	 */
	public SymbolProvider(Context context) {
		this.mContext = context;
		// Access order true makes each get and put move the key to the newest end. When a put
		// brings the size to 101, the entry removed is the one least recently used.
		this.cache = new LinkedHashMap<Integer, Object>(100, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<Integer, Object> eldest) {
				return size() > 100;
			}
		};
	}

	/**
	 * Decodes only when bm is null. An OutOfMemoryError yields null, so the caller's field stays
	 * empty and the next call tries again.
	 */
	private Bitmap lateBind(int resourceId, Bitmap bm) {
		if (bm == null) {
			try {
				bm = BitmapFactory.decodeResource(this.mContext.getResources(), resourceId);
			} catch (OutOfMemoryError e) {
				bm = null;
			}
		}
		return bm;
	}

	protected Context getContext() {
		return mContext;
	}

	/**
	 * gets the cached object directly, dont check the content of object
	 * @param number symbol id
	 * @return cached object or null
	 */
	public Bitmap getCachedBitmap(Integer number) {
		Object cached = cache.get(number);
		// Null values and Drawables, which SetIconTask may store, count as misses here.
		if (cached instanceof Bitmap) {
			cached = (Bitmap) cached;
		} else {
			cached = null;
		}
		return (Bitmap) cached;
	}
	
	/**
	 * empty the symbol cache
	 */
	public void clear() {
		this.cache.clear();
	}

	/**
	 * recalculate the aspect ratio in respect to the maximum size of the expected imageview
	 * 
	 * @param res original 
	 * @param maxWidth maximum width of image view, 0 to skip scaling
	 * @param maxHeight maximum height of image view, 0 to skip scaling
	 * @return resized Bitmap
	 */
	protected Bitmap getScaledIcon(Bitmap res, int maxWidth, int maxHeight) {
		if (maxWidth != 0 && maxHeight != 0 && res != null) {
			int resWidth = res.getWidth();
			int resHeight = res.getHeight();
			
			// Fits the image to the smaller side of the box and keeps its aspect ratio: a 50x40
			// image in a 100x200 box becomes 100x80. A square box is used as it is, so the image
			// is stretched to fill it.
			if (maxWidth < maxHeight) {
				maxHeight = Math.round(maxWidth * ((float) resHeight / (float) resWidth));
			} else if (maxHeight < maxWidth) {
				maxWidth = Math.round(maxHeight * ((float) resWidth / (float) resHeight));
			}

			// Only a change in size allocates a new bitmap. On OutOfMemoryError the unscaled
			// bitmap is returned.
			if (maxWidth != resWidth || maxHeight != resHeight) {
				try {
					res = Bitmap.createScaledBitmap(res, maxWidth, maxHeight, true);
				} catch (OutOfMemoryError e) {
					// keep the unscaled bitmap
					Log.e("SymbolPovider", "OutOfMemoryError getScaledIcon");
				}
			}
		}
		return res;
	}
	
	public SetIconTask setIcon(ImageView iv, int id, Calendar cal) {
		SetIconTask ret = null;
		// A null view gets no task, and null is returned.
		if (iv != null) {
			ret = new SetIconTask();
			// IconParam reads the view's width and height now, on the calling thread, before the
			// task starts.
			ret.execute(new IconParam(iv, cal, id));
		}
		return ret;
	}
	
	/**
	 * Returns null here. SetIconTask calls it off the UI thread, and onPostExecute does nothing
	 * with a null result.
	 */
	public Object getIconObject(int id, Calendar calendar, int maxWidth, int maxHeight) {
		return null;
	}

	public SetIconTask setIcon(ImageView iv, int id) {
		return setIcon(iv, null, id);
	}

	public SetIconTask setIcon(ImageView iv, Calendar cal, int id) {
		SetIconTask ret = null;
		if (iv != null) {
			ret = new SetIconTask();
			ret.execute(new IconParam(iv, cal, id));
		}
		return ret;
	}
	
	/**
	 * Snapshot of one request. The view must be non-null, and its size reads 0 if it has not been
	 * laid out yet.
	 */
	static class IconParam {
		private final ImageView iv;
		private final Calendar date;
		private final int id;
		private final int width;
		private final int height;
		
		public IconParam(ImageView iv, Calendar c, int id) {
			this.date = c;
			this.id = id;
			this.iv = iv;
			this.width = iv.getWidth();
			this.height = iv.getHeight();
		}

		
		
		public ImageView getImageView() {
			return iv;
		}

		public Calendar getDate() {
			return date;
		}

		public int id() {
			return id;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}
	}
	
	public class SetIconTask extends AsyncTask<IconParam, Void, Object> {

		private IconParam current;
		/**
		 * Further views that receive the same result, filled in by add.
		 */
		private ConcurrentLinkedQueue<ImageView> ivs;

		@Override
		protected Object doInBackground(IconParam... params) {
			int w;
			int h;
			
			Object ret = null;
			current = params[0];
			if (current != null) {
				ImageView iv = current.getImageView();
				// Sizes below 256 are raised to 256: a 0x0 view asks for 256x256, and a 300x120
				// view asks for 300x256.
				w = iv != null ? Math.max(current.getWidth(), 256) : 256;
				h = iv != null ? Math.max(current.getHeight(), 256) : 256;
				ret = SymbolProvider.this.getIconObject(current.id(), current.getDate(), w, h);
			}
			return ret;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			if (result != null) {
				if (result instanceof Bitmap) {
					if (current != null) {
						current.getImageView().setImageBitmap((Bitmap) result);
					}
					if (ivs != null) {
						for (ImageView iv :ivs) {
							iv.setImageBitmap((Bitmap) result);
						}
					}
				} else if (result instanceof Drawable) {
					if (current != null) {
						Drawable d = (Drawable) result;
						// The bounds use the view's size at this moment, not the size captured in
						// IconParam. Extra views get the same Drawable without new bounds.
						d.setBounds(0, 0, current.getImageView().getWidth(), current.getImageView().getHeight());
						current.getImageView().setImageDrawable(d);
					}
					if (ivs != null) {
						for (ImageView iv :ivs) {
							iv.setImageDrawable((Drawable) result);
						}
					}
				}
				// The result is cached under its id whatever its type, though getCachedBitmap
				// returns only Bitmaps.
				if (current != null) {
					SymbolProvider.this.addCache(current.id, result);
				}
			}
		}
		
		/**
		 * Views added after onPostExecute has run are not updated.
		 */
		public void add(ImageView iv) {
			if (ivs == null) {
				ivs = new ConcurrentLinkedQueue<ImageView>();
			}
			ivs.add(iv);
		}
	}

	/**
	 * simple way, call the intern methods and return the symbol in the desired scaled size.
	 * 
	 * @param symbolCode id
	 * @return object as an image to the particular viewer 
	 * @deprecated
	 */
	@Deprecated
	public Bitmap getIcon(int symbolCode, int maxWidth, int maxHeight) {
		// Codes below 200000 overlay sym(code + 300000) on the sun base, and codes from 200000 to
		// 299999 overlay sym(code + 200000) on the moon base. Codes above 300000 use sym(code)
		// alone, while 300000 itself and unresolved codes fall back to the plain sun. For example,
		// 1234 looks up sym301234 and 201000 looks up sym401000.
		Bitmap res = null;

		Bitmap bm;
		// The cache holds the unscaled image; a hit is scaled like a fresh one.
		if ((bm = getCachedBitmap(symbolCode)) != null) {
			res = getScaledIcon(bm, maxWidth, maxHeight);
			
		} else if (symbolCode < 200000) {
			int numoffset = 300000;
			this.sun = lateBind(R.drawable.sym1999999, this.sun);

			if (this.sun != null) {
				int resId = SymbolProvider.getResourceId(symbolCode + numoffset);
				if (resId != -1) {
					res = buildCombinded(this.sun, resId);
				} else {
					// Without a detail drawable, the shared sun bitmap itself is cached and
					// returned, unscaled when the box is 0 or already matches.
					res = this.sun;
				}
				addCache(symbolCode, res);
				res = getScaledIcon(res, maxWidth, maxHeight);
			}

		} else if (symbolCode < 300000) {
			int numoffset = 200000;
			this.moon = lateBind(R.drawable.sym2999999, this.moon);
			if (this.moon != null) {
				int resId = SymbolProvider.getResourceId(symbolCode + numoffset);
				if (resId != -1) {
					res = buildCombinded(this.moon, resId);
				} else {
					res = this.moon;
				}
				addCache(symbolCode, res);
				res = getScaledIcon(res, maxWidth, maxHeight);
			}

		} else {
			if (symbolCode > 300000) {
				int resId = SymbolProvider.getResourceId(symbolCode);
				if (symbolCode != -1 && resId != -1) {
					try {
						res = BitmapFactory.decodeResource(this.mContext.getResources(), resId);
					} catch (OutOfMemoryError e) {
						// ignore
						Log.e("SymbolPovider", "OutOfMemoryError getIcon");
					}
					// A failed decode caches null, which getCachedBitmap treats as a miss, so the
					// next call decodes again.
					addCache(symbolCode, res);
					res = getScaledIcon(res, maxWidth, maxHeight);
					return res;
				}
				// don't write to cache, because this affect an invalid recource state 
				Log.e("SymbolPovider", "Invalid resolved resource id " + symbolCode + "->" + resId);
			}
			// fall back to the plain sun symbol
			this.sun = lateBind(R.drawable.sym1999999, this.sun);
			// This fallback is returned without being cached.
			res = getScaledIcon(this.sun, maxWidth, maxHeight);
		}

		return res;
	}

	/**
	 * Synchronized on the provider, so puts from different callers, and the evictions they
	 * trigger, don't interleave with each other.
	 */
	public synchronized void addCache(int symbolId, Object value) {
		cache.put(symbolId, value);
	}

	/**
	 * Makes a canvas 16 px wider and 10 px taller than the base, draws the base at the origin and
	 * the detail at (16, 10), so a 64x64 base gives 80x74. Returns null if the bitmap can't be
	 * created.
	 */
	private Bitmap buildCombinded(Bitmap bmsun, int resid) {
		int w = bmsun.getWidth();
		int h = bmsun.getHeight();
		Bitmap bmOverlay = null;

		try {
			if (resid != -1) {
				w += 16;
				h += 10;
			}
			// Falls back to ARGB_8888 when the base reports no config.
			bmOverlay = Bitmap.createBitmap(w, h, bmsun.getConfig() != null ? bmsun.getConfig() : Bitmap.Config.ARGB_8888);
		} catch (IllegalArgumentException e) {	
			return bmOverlay;
		} catch (OutOfMemoryError e) {
			Log.e("SymbolPovider", "OutOfMemoryError buildCombinded");
			return null;
		}

		Canvas canvas = new Canvas(bmOverlay);
		canvas.drawBitmap(bmsun, 0, 0, null);
		if (resid != -1) {
			Bitmap bL2 = null;
			try {
				bL2 = BitmapFactory.decodeResource(this.mContext.getResources(), resid);
			} catch (OutOfMemoryError e) {
				Log.e("SymbolPovider", "OutofMemoryErorr");
			}
			// If the detail fails to decode, the enlarged canvas holds only the base.
			if (bL2 != null) {
				canvas.drawBitmap(bL2, 16f, 10f, null);
			}
		} else {
			Log.e("SymbolPovider", "resource id missing");
		}
		return bmOverlay;
	}

	private static int getResourceId(int symbolCode) {
		// For example, code 301234 looks up the field R.drawable.sym301234.
		return getResourceId(R.drawable.class, "sym" + String.valueOf(symbolCode));
	}

	public static int getResourceId(@SuppressWarnings("rawtypes") Class type, String name) {
		int resid = -1;
		try {
			Field f = type.getDeclaredField(name);
			if (f != null) {
				// For a static field such as those of R.drawable, the object passed to getInt is
				// ignored. A missing, inaccessible or non-int field leaves -1.
				resid = f.getInt(f);
			}
		} catch (SecurityException | NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {

		}
		return resid;
	}
}
