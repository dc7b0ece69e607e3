/*
 * Pins how the JSON parser turns text into values, typed objects and maps, and how it copies parts
 * of the game data. The first test parses one object with mixed numbers, a registered type, an
 * unregistered type and nulls. The second shows that text which is not one complete object gives
 * null. The third writes only chosen keys of one nested object to a stream.
 */
package com.belratix.base;

import static org.junit.Assert.*;

import android.app.Application;

import com.belratix.app.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JsonParserJacksonTest {

    /**
     * Has only two constants, so a kind given as 5 matches none of them.
     */
    public enum Kind { SOUP, STEW }

    /**
     * Target for objects whose "type" is "Dish" once the name is registered; the parser fills
     * these public fields.
     */
    public static class Dish {
        public int id;
        public Kind kind;
        public String name;
        public boolean ready;
        public List<Dish> sides;
        public StormHashMap info;
    }

    @Test
    public void typedObjectsMapsAndLists() {
        // Must run before parse, or "Dish" objects would stay plain maps.
        AppConfig.nameClassMap.put("Dish", Dish.class);
        StormHashMap hm = JsonParserJackson.instance().parse(
                "{\"count\":\"42\",\"big\":12345678901,\"rate\":1.5,\"exact\":1.23456789,\"word\":\"abc\",\"none\":null,"
                + "\"dish\":{\"type\":\"Dish\",\"id\":\"7\",\"name\":\"soup\",\"ready\":\"25\",\"kind\":5,\"unknown\":[1,{\"a\":2}],"
                + "\"sides\":[{\"type\":\"Dish\",\"id\":8,\"name\":null},{\"plain\":1}],\"info\":{\"k\":\"v\"}},"
                + "\"other\":{\"type\":\"Nothing\",\"x\":[1,2]}}");
        assertEquals(Integer.valueOf(42), hm.get("count"));
        // 12345678901 is too big for int, so it comes back as Long; 42 in quotes becomes Integer.
        assertEquals(Long.valueOf(12345678901L), hm.get("big"));
        assertEquals(Float.valueOf(1.5f), hm.get("rate"));
        // 1.5 fits in a float, but 1.23456789 needs more digits, so it is kept as Double.
        assertEquals(Double.valueOf(1.23456789), hm.get("exact"));
        assertEquals("abc", hm.get("word"));
        // A null value drops the key rather than storing null.
        assertFalse(hm.containsKey("none"));

        Dish dish = (Dish) hm.get("dish");
        assertEquals(7, dish.id);
        assertEquals("soup", dish.name);
        // The string "25" sets the boolean to true.
        assertTrue(dish.ready);
        assertNull(dish.kind); // no such kind: the field is left alone
        // The side without a "type" is dropped, leaving only the Dish with id 8.
        assertEquals(1, dish.sides.size());
        assertEquals(8, dish.sides.get(0).id);
        assertNull(dish.sides.get(0).name);
        assertEquals("v", dish.info.getString("k"));

        StormHashMap other = hm.getDictionary("other");
        // "Nothing" is not a registered type, so the object stays a map that still holds its
        // "type" key.
        assertEquals("Nothing", other.getString("type"));
        assertEquals(2, other.getArray("x").size());
        assertEquals(0, other.getInt("missing"));
        // Missing keys read as 0 and false, not as errors.
        assertFalse(other.getBoolean("missing"));
    }

    @Test
    public void badTextGivesNull() {
        // A top-level array and text cut off after a colon both give null.
        assertNull(JsonParserJackson.instance().parse("[1,2]"));
        assertNull(JsonParserJackson.instance().parse("{\"a\":"));
    }

    @Test
    public void offlineCacheKeepsOnlyListedFields() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only "items" and "quests" under "meta" are written, in that order and with their values
        // unchanged; "board" and the outer "x" are left out.
        JsonParserJackson.instance().writeGameDataFields(
                "{\"x\":[1],\"meta\":{\"items\":{\"1\":{\"a\":[2]}},\"board\":{\"c\":1},\"quests\":[3,1.23456789,null]}}",
                out, "meta", new String[] {"items", "quests"});
        assertEquals("{\"items\":{\"1\":{\"a\":[2]}},\"quests\":[3,1.23456789,null]}", out.toString());
    }
}
