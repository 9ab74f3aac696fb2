/*
 * Tests how TimedAdLoader handles an ad response: it drops ads whose hide conditions match an
 * installed package version, and it reads reload delays from response headers. The delay is stored
 * per ad unit, which AdUtils.loadReloadTime reads back, and it decides isReady. Each response is
 * built by hand from a status code, a JSON body and header pairs.
 */
package com.yandex.mobile.ads.nativeads.loading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;

import com.yandex.mobile.ads.AdUtils;
import com.yandex.mobile.ads.nativeads.model.AdResponse;
import com.yandex.mobile.ads.network.response.NetworkResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TimedAdLoaderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Headers come as flattened name, value pairs; an odd count would throw
     * ArrayIndexOutOfBoundsException. A null body gives a response with no data, as in the 204
     * case.
     */
    private static NetworkResponse response(int status, String body, String... headers) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < headers.length; i += 2) {
            map.put(headers[i], headers[i + 1]);
        }
        return new NetworkResponse(status, body == null ? null : body.getBytes(StandardCharsets.UTF_8), map);
    }

    /**
     * Wraps one content ad per argument in {"native":{"ads":[...]}}. A null argument adds no
     * hideConditions; any other goes inside installedPackages. For example, ads((String) null)
     * gives {"native":{"ads":[{"adType":"content"}]}}.
     */
    private static String ads(String... hidePackages) {
        StringBuilder ads = new StringBuilder();
        for (String hide : hidePackages) {
            ads.append(ads.length() == 0 ? "" : ",").append("{\"adType\":\"content\"").append(hide == null ? ""
                    : ",\"hideConditions\":{\"installedPackages\":[" + hide + "]}").append('}');
        }
        return "{\"native\":{\"ads\":[" + ads + "]}}";
    }

    @Test
    public void adHiddenForAnInstalledVersionIsFiltered() {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.weather";
        installed.versionCode = 15;
        Shadows.shadowOf(context.getPackageManager()).installPackage(installed);
        // The installed versionCode 15 lies in 10–20, so the first ad is hidden. The third ad
        // requires at least 16, so it stays.
        String hidden = "{\"name\":\"com.example.weather\",\"minVersion\":\"10\",\"maxVersion\":\"20\"}";
        String otherRange = "{\"name\":\"com.example.weather\",\"minVersion\":\"16\"}";

        AdResponse ads = new TimedAdLoader(context, "unit-f").load(response(200, ads(hidden, null, otherRange)));
        // Of the three ads, only the matching one is dropped; the first survivor is the ad without
        // conditions.
        assertEquals(2, ads.getItems().size());
        assertNull(ads.getItems().get(0).getExclusions());

        // When every ad is hidden, the result is an empty list, not null.
        AdResponse none = new TimedAdLoader(context, "unit-f").load(response(200, ads(hidden)));
        assertTrue(none.getItems().isEmpty());
    }

    @Test
    public void reloadTimeoutHeaderDelaysTheNextLoad() {
        TimedAdLoader loader = new TimedAdLoader(context, "unit-r");
        assertTrue(loader.isReady());
        long before = System.currentTimeMillis();
        // The reload timeout is in seconds: 60 puts the reload time 60000 ms after the load,
        // checked between the time before and after the call.
        loader.load(response(200, ads((String) null), "YMAd-ReloadTimeout", "60", "YMAd-EmptyInterval", "5"));
        assertFalse(loader.isReady());
        long reloadAt = AdUtils.loadReloadTime(context, "unit-r");
        assertTrue(reloadAt >= before + 60000 && reloadAt <= System.currentTimeMillis() + 60000);

        // No content: the empty interval applies.
        assertNull(loader.load(response(204, null, "YMAd-ReloadTimeout", "60", "YMAd-EmptyInterval", "0")));
        assertTrue(loader.isReady());
    }
}
