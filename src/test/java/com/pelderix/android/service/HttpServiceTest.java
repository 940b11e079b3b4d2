/*
 * Checks that buildUrlParams writes a null value, alone or inside an array, as an empty parameter,
 * repeats array values as name[] and form-encodes spaces as plus.
 */
package com.pelderix.android.service;

import static org.junit.Assert.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class HttpServiceTest {

    @Test
    public void nullQueryValuesAreSentEmptyAsInTheBody() {
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("a", null);
        params.put("b", new String[] {"x y", null});
        assertEquals("u?a=&b[]=x+y&b[]=", new HttpService() {}.buildUrlParams("u", params));
    }
}
