/*
 * Checks that JsonUtils.gson writes enums as their values rather than their names. The role anchor
 * becomes 1 and the resolution becomes the string "std4x3". Inside mix parameters, the speech
 * layout becomes 3 and the fill fit mode becomes 2. The tree built from parameters made this way
 * has no mixStreamId.
 */
package com.baijiayun.blive.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.baijiayun.blive.context.BLiveDef;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import org.junit.Test;

public class JsonUtilsTest {

    @Test
    public void enumsAreWrittenAsTheirValues() {
        assertEquals("1", JsonUtils.gson.toJson(BLiveDef.BLiveRoleType.BLiveRoleAnchor));
        assertEquals("\"std4x3\"", JsonUtils.gson.toJson(BLiveDef.BLiveResolution.Std4x3));

        BLiveDef.MixLayoutCanvasBean canvas = new BLiveDef.MixLayoutCanvasBean(640, 360, true, "#000000",
                BLiveDef.BLiveFitMode.MODE_FILL, new BLiveDef.MixLayoutVideoBean(true, "h264", 1000, 15, 2));
        BLiveDef.MixStreamParams params = new BLiveDef.MixStreamParams("task1", BLiveDef.BLiveLayoutMode.LAYOUT_SPEECH,
                false, canvas, new ArrayList<>());
        JsonObject json = JsonUtils.gson.toJsonTree(params).getAsJsonObject();
        assertEquals(3, json.get("mode").getAsInt());
        assertEquals(2, json.getAsJsonObject("canvas").get("fitMode").getAsInt());
        assertFalse(json.has("mixStreamId"));
    }
}
